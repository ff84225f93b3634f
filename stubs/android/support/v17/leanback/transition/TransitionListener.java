// Stand-in for the leanback library (served by no registry): told when a transition starts and
// ends.
package android.support.v17.leanback.transition;

public class TransitionListener {
    public void onTransitionStart(Object transition) {
    }

    public void onTransitionEnd(Object transition) {
    }
}
