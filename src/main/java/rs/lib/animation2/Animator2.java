package rs.lib.animation2;

import java.util.ArrayList;

/**
 * Base animator holding an optional listener list and empty start and end hooks.
 */
public abstract class Animator2 implements Cloneable {

    // The set of listeners to be sent events through the life of an animation.
    ArrayList<Animator2.Listener> listeners = null;

    /**
     * Start hook for subclasses; does nothing by default.
     */
    public void onStart() {
    };

    /**
     * End hook for subclasses; does nothing by default.
     */
    public void onEnd() {
    };
    
    /**
     * Adds a listener to the set of listeners that are sent events through the life of an animation,
     * such as start, repeat, and end. It is the responsibility of the caller to remove this listener.
     *
     * @param listener the listener to add to the set of listeners with these animation events.
     */
    public void addListener(Animator2.Listener listener) {
        // The list is created lazily, so null means there are no listeners.
        if (listeners == null) {
            listeners = new ArrayList<Animator2.Listener>();
        }
        // Duplicates are kept, and each add stores another entry.
        listeners.add(listener);
    }

    /**
     * Removes a listener from the set listening to this animation.
     *
     * @param listener the listener to be removed from the current set of listeners for this animation.
     */
    public void removeListener(Animator2.Listener listener) {
        if (listeners == null) {
            return;
        }
        // Only the first matching entry is removed. An absent listener is ignored.
        listeners.remove(listener);
        // Dropping the empty list keeps null as the only state meaning no listeners.
        if (listeners.size() == 0) {
            listeners = null;
        }
    }
    
    public static interface Listener {

        /**
         * <p>Notifies the start of the animation.</p>
         *
         * @param animation The started animation.
         */
        void onAnimationStart(Animator2 animation);

        /**
         * <p>Notifies the end of the animation.</p>
         *
         * @param animation The animation which reached its end.
         */
        void onAnimationEnd(Animator2 animation);

        /**
         * <p>Notifies the cancellation of the animation.</p>
         *
         * @param animation The animation which was canceled.
         */
        void onAnimationCancel(Animator2 animation);

        /**
         * <p>Notifies the repetition of the animation.</p>
         *
         * @param animation The animation which was repeated.
         */
        void onAnimationRepeat(Animator2 animation);
    }	
}
