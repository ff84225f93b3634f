/*
 * Contract for any object that can tell whether the point at x, y hits it.
 */
package yo.lib.stage;

public interface IHitPointChecker {
	boolean hitTestPoint (float x, float y);
}
