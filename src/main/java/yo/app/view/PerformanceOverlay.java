/*
 * Shows a debug text label with frame rate, draw and quad counts and memory figures while the
 * FPS-counter debug setting is on. start finds the label, listens for option changes and calls
 * apply. apply hooks collectStats into the renderer's per-frame task and sets the label's
 * visibility. Each frame, collectStats copies the counters into fields and posts updateTextTask,
 * which formats them into the label. stop unhooks the listener and, if it is still installed, the
 * frame task.
 */
package yo.app.view;

import android.view.View;
import android.widget.TextView;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.AppContext;
import rs.lib.util.ByteBufferUtil;
import rs.lib.thread.ThreadManager;

import yo.app.R;
import yo.app.activity.MainFragment;
import yo.host.model.options.DebugSettings;
import yo.host.model.options.Options;

public class PerformanceOverlay {
    private MainFragment activity;
    private TextView label;
	/**
	 * Set by stop; option changes queued before stop check it and do nothing.
	 */
	private boolean disposed;
    private EventListener settingsListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // The reaction is deferred through the current thread's manager, so disposed is read
            // when the task runs, not when the event fired.
            ThreadManager.getCurrent().invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (disposed) return;
                    apply();
                }
            });
        }
    };

	public PerformanceOverlay(MainFragment activity) {
        this.activity = activity;
    }

    public void start() {
        label = (TextView)activity.getView().findViewById(R.id.fpsTextView);
        Options.getInstance().onChange.add(settingsListener);
        apply();
    }

    public void stop() {
		disposed = true;
        Options.getInstance().onChange.remove(settingsListener);
        AppGLSurfaceView v = activity.getAppController().getViewHolder().glView;
        // The frame task is cleared only if it is still this overlay's task, leaving any other
        // task the renderer holds in place.
        if (v.renderer != null && v.renderer.onFrameTask == collectStats) {
            v.renderer.onFrameTask = null;
        }
    }

    private void apply() {
        final AppGLSurfaceView v = activity.getAppController().getViewHolder().glView;
        final boolean visible = DebugSettings.isFpsCounterEnabled();
        if (v.renderer != null) {
            // Turning the setting off removes the frame task, so stats stop being gathered rather
            // than just hidden.
            v.renderer.onFrameTask = visible ? collectStats : null;
        }

        // The visibility change is posted to the application handler because the label is a view.
        AppContext.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                label.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    // Invoked by the renderer; copies the frame stats and posts a label update to the UI thread.
    private Runnable collectStats = new Runnable() {
        @Override
        public void run() {
            AppGLSurfaceView v = activity.getAppController().getViewHolder().glView;
            fps = v.renderer.getFps();
            drawCount = v.renderer.getDrawCount();
            quadCount = v.renderer.getQuadCount();

            // label is null until start runs, and then no update is posted.
            if (label != null) {
                AppContext.getInstance().getHandler().post(updateTextTask);
            }
        }
    };

    Runnable updateTextTask = new Runnable() {

        @Override
        public void run() {
            // The text task can run after the fragment's controller or view holder is gone, and
            // then it skips the update.
            if (activity== null || activity.getAppController() == null || activity.getAppController().getViewHolder() == null) {
                return;
            }

            AppGLSurfaceView v = activity.getAppController().getViewHolder().glView;

            if(v.renderer == null) {
                return;
            }

            text.setLength(0);
            text.append("FPS: ");
            text.append(fps);
            text.append("\n");
            text.append("Draw count: ");
            text.append(drawCount);
            text.append("\n");
            text.append("Quad count: ");
            text.append(quadCount);
            text.append("\n");

            // Each heap figure is cut to whole megabytes before subtracting, e.g. 40.9 MB total
            // and 10.7 MB free give 40 − 10 = 30.
            double used = (double)(Runtime.getRuntime().totalMemory() / (1024 * 1024)) - Runtime.getRuntime().freeMemory()/(1024 * 1024);
            double total = Runtime.getRuntime().maxMemory() / (1024 * 1024);

            text.append("Memory: ");
            text.append(Math.floor(used * 100) / 100);
            text.append("/");
            text.append(Math.floor(total * 100) / 100);
            text.append(" MB");
            text.append("\n");

            text.append("Native: ");
            text.append(ByteBufferUtil.getUsedMemory()/(1024 * 1024));
            text.append(" MB");
            text.append("\n");

            text.append("App Texture Manager: ");
            text.append("" + v.renderer.getTextureMemoryMb());
            text.append(" MB");
            text.append("\n");

            text.append("Total: ");
            // The total adds texture memory, native buffer memory and the whole heap in use, not
            // the used part.
            text.append(Math.floor(v.renderer.getTextureMemoryMb() + ByteBufferUtil.getUsedMemory() / (1024 * 1024) + Math.floor(Runtime.getRuntime().totalMemory() / (1024 * 1024)) ) * 100 / 100);
            text.append(" MB");


            // The char buffer is grown when the text no longer fits in it.
            if (chars.length < text.length()) chars = new char[text.length()];
            // The text is copied into a reused char array and passed to setText with a length, so
            // no new String is made for each update.
            text.getChars(0, text.length(), chars, 0);

            if (label != null) {
                label.setText(chars, 0, text.length());
            }
        }
    };


    /**
     * Written in collectStats and read later in updateTextTask after the post.
     */
    private int fps = 0;
    private int drawCount = 0;
    private int quadCount = 0;
    private StringBuilder text = new StringBuilder();
    private char[] chars = new char[128];

}
