/*
 * Callback interface with a single method that produces a float result.
 */
package rs.lib.sound;

public interface FloatTask {
	float run();
}
