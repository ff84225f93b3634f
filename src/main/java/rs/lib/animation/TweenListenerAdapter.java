package rs.lib.animation;

/**
 * Empty Tween.Listener callbacks, so subclasses override only the events they need.
 */
public abstract class TweenListenerAdapter implements Tween.Listener {
	@Override
	public void onStart(Tween value) {
	}

	@Override
	public void onEnd(Tween value) {
	}

	@Override
	public void onCancel(Tween value) {
	}
}
