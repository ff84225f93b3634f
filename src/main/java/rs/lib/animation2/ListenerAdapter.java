/*
 * Implements every Animator2.Listener callback as an empty method, so subclasses override only the
 * events they need.
 */
package rs.lib.animation2;

public abstract class ListenerAdapter implements Animator2.Listener {

	@Override
	public void onAnimationCancel(Animator2 animation) {
	}

	@Override
	public void onAnimationEnd(Animator2 animation) {
	}

	@Override
	public void onAnimationRepeat(Animator2 animation) {
	}

	@Override
	public void onAnimationStart(Animator2 animation) {
	}
}
