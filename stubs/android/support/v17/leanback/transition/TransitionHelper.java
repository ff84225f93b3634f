// Stand-in for the leanback library (served by no registry): runs scenes and transitions through
// the framework's android.transition.
package android.support.v17.leanback.transition;

import android.content.Context;
import android.transition.Scene;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionManager;
import android.view.ViewGroup;

public final class TransitionHelper {
    private TransitionHelper() {
    }

    public static Object createScene(ViewGroup sceneRoot, Runnable enterAction) {
        Scene scene = new Scene(sceneRoot);
        scene.setEnterAction(enterAction);
        return scene;
    }

    public static Object loadTransition(Context context, int resId) {
        return TransitionInflater.from(context).inflateTransition(resId);
    }

    public static void runTransition(Object scene, Object transition) {
        TransitionManager.go((Scene) scene, (Transition) transition);
    }

    public static void addTransitionListener(Object transition, final TransitionListener listener) {
        ((Transition) transition).addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition t) {
                listener.onTransitionStart(t);
            }

            @Override
            public void onTransitionEnd(Transition t) {
                listener.onTransitionEnd(t);
            }

            // Cancel, pause and resume are dropped in this stub, unlike leanback, whose
            // TransitionListener also has callbacks for them.
            @Override
            public void onTransitionCancel(Transition t) {
            }

            @Override
            public void onTransitionPause(Transition t) {
            }

            @Override
            public void onTransitionResume(Transition t) {
            }
        });
    }

    public static void setTransitionGroup(ViewGroup viewGroup, boolean transitionGroup) {
        viewGroup.setTransitionGroup(transitionGroup);
    }
}
