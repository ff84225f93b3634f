// Host stand-in: the GL surface and render thread that android.opengl.GLSurfaceView gets from the device.
package host;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stands in for the GL surface and render thread of android.opengl.GLSurfaceView: Robolectric, the
 * app's host, has no GPU and no EGL, so the real view never gets a surface and never calls its
 * renderer. This one gives the view a plain render thread that draws nothing. setRenderer starts
 * it; once the view is attached and laid out, the holder's callbacks get surfaceCreated and
 * surfaceChanged with the view's size, as a device's window does, and the thread then calls the
 * renderer's onSurfaceCreated and onSurfaceChanged, then onDrawFrame for each requestRender (about
 * 30 times a second in RENDERMODE_CONTINUOUSLY). queueEvent runnables run on that thread, onPause
 * stops the frames (and drops the "context" unless it is preserved, so onResume creates the
 * surface again, as on a device), detaching ends the thread. GL calls draw nothing under
 * Robolectric. Registered for every test and the start command in robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    /**
     * About 30 frames a second in RENDERMODE_CONTINUOUSLY: 1000 / 33 ≈ 30.
     */
    private static final long FRAME_MS = 33;
    /**
     * Static, so Reset can end threads that a finished test's views left running.
     */
    private static final ConcurrentLinkedQueue<RenderThread> threads = new ConcurrentLinkedQueue<>();

    @RealObject
    private GLSurfaceView realView;
    private GLSurfaceView.Renderer renderer;
    private RenderThread thread;
    /**
     * Set once the view leaves its window, whose render thread has then exited; the next attach
     * needs a new one.
     */
    private boolean detached;
    /**
     * The holder's side: true from surfaceCreated until surfaceDestroyed. The thread keeps its own
     * copy.
     */
    private boolean hasSurface;
    /**
     * Zero means no surfaceChanged has gone out for the current surface yet.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private final View.OnLayoutChangeListener layoutListener =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> showSurface();
    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            // as the real view, a view attached again gets a new render thread
            if (detached) startThread();
            detached = false;
            showSurface();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // The thread ends first, so no frame runs while the callbacks hear surfaceDestroyed.
            thread.exitAndWait();
            detached = true;
            if (!hasSurface) return;
            hasSurface = false;
            // A copy, so a callback that adds or removes callbacks can't break the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceDestroyed(realView.getHolder());
            }
        }
    };

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        // A second call throws before the renderer or thread is replaced.
        checkRenderThreadState();
        this.renderer = renderer;
        startThread();
        realView.addOnAttachStateChangeListener(attachListener);
        realView.addOnLayoutChangeListener(layoutListener);
        // Already attached: no attach event will come, so the surface is shown now if the view has
        // a size.
        if (realView.isAttachedToWindow()) showSurface();
    }

    @Implementation
    protected void checkRenderThreadState() {
        if (thread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        // Only RENDERMODE_WHEN_DIRTY (0) and RENDERMODE_CONTINUOUSLY (1) are accepted.
        if (renderMode < GLSurfaceView.RENDERMODE_WHEN_DIRTY || renderMode > GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            throw new IllegalArgumentException("renderMode");
        }
        // Like every call below, this needs setRenderer first, as thread is null until then.
        synchronized (thread) {
            thread.renderMode = renderMode;
            thread.notifyAll();
        }
    }

    @Implementation
    protected int getRenderMode() {
        synchronized (thread) {
            return thread.renderMode;
        }
    }

    @Implementation
    protected void requestRender() {
        synchronized (thread) {
            thread.requested = true;
            thread.notifyAll();
        }
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        if (r == null) throw new IllegalArgumentException("r must not be null");
        synchronized (thread) {
            thread.events.add(r);
            thread.notifyAll();
        }
    }

    @Implementation
    protected void onPause() {
        synchronized (thread) {
            thread.paused = true;
            // The next frame then calls onSurfaceCreated again, as after a lost context on a
            // device.
            if (!realView.getPreserveEGLContextOnPause()) thread.created = false;
            thread.notifyAll();
        }
    }

    @Implementation
    protected void onResume() {
        synchronized (thread) {
            thread.paused = false;
            // A frame is drawn on resume even in RENDERMODE_WHEN_DIRTY.
            thread.requested = true;
            thread.notifyAll();
        }
    }

    /**
     * The view's own holder callbacks hand the window's state to the render thread.
     */
    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        synchronized (thread) {
            thread.hasSurface = true;
            thread.notifyAll();
        }
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        synchronized (thread) {
            thread.width = w;
            thread.height = h;
            thread.sizeChanged = true;
            thread.notifyAll();
        }
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (thread) {
            thread.hasSurface = false;
            thread.notifyAll();
        }
    }

    /** The window's part: a laid-out view gets its surface, and a new size, through the holder's callbacks. */
    private void showSurface() {
        int w = realView.getWidth();
        int h = realView.getHeight();
        // Without a size or a window there is no surface yet; the next layout or attach tries
        // again.
        if (w <= 0 || h <= 0 || !realView.isAttachedToWindow()) return;
        SurfaceHolder holder = realView.getHolder();
        ArrayList<SurfaceHolder.Callback> callbacks = new ArrayList<>(getFakeSurfaceHolder().getCallbacks());
        if (!hasSurface) {
            hasSurface = true;
            // A new surface always gets surfaceChanged, even at the old size.
            surfaceWidth = 0;
            for (SurfaceHolder.Callback callback : callbacks) callback.surfaceCreated(holder);
        }
        if (w != surfaceWidth || h != surfaceHeight) {
            surfaceWidth = w;
            surfaceHeight = h;
            for (SurfaceHolder.Callback callback : callbacks) callback.surfaceChanged(holder, PixelFormat.RGB_565, w, h);
        }
    }

    private void startThread() {
        // A replacing thread keeps the old render mode; the first starts continuous.
        int renderMode = thread != null ? thread.renderMode : GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        thread = new RenderThread(renderer);
        thread.renderMode = renderMode;
        threads.add(thread);
        thread.start();
    }

    /** Ends the render threads that a finished test left running. */
    public static final class Reset implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            RenderThread t;
            while ((t = threads.poll()) != null) t.exitAndWait();
        }
    }

    /** Waits under its own monitor until an event or a frame is due, and runs it outside. */
    static final class RenderThread extends Thread {
        private final GLSurfaceView.Renderer renderer;
        final ArrayList<Runnable> events = new ArrayList<>();
        int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        boolean requested = true;
        boolean paused;
        boolean hasSurface;
        boolean created;
        boolean sizeChanged;
        int width;
        int height;
        private boolean exited;
        private long lastFrame;

        RenderThread(GLSurfaceView.Renderer renderer) {
            super("GLThread (host)");
            this.renderer = renderer;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Runnable event = null;
                    boolean create = false;
                    boolean change = false;
                    int w = 0;
                    int h = 0;
                    synchronized (this) {
                        while (true) {
                            // Checked first, so an exit wins over pending events.
                            if (exited) return;
                            // Events come before frames, one per pass, each run outside the lock.
                            if (!events.isEmpty()) {
                                event = events.remove(0);
                                break;
                            }
                            boolean ready = !paused && hasSurface && width > 0 && height > 0;
                            // Milliseconds until the next continuous frame: lastFrame 1000 and now
                            // 1020 give 13; zero or less means due.
                            long wait = lastFrame + FRAME_MS - System.currentTimeMillis();
                            boolean continuous = renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
                            if (ready && (requested || !created || (continuous && wait <= 0))) break;
                            if (ready && continuous) {
                                // wait is positive here, since a due frame breaks out above;
                                // wait(0) would block until notified.
                                wait(wait);
                            } else {
                                // Not ready, or RENDERMODE_WHEN_DIRTY: sleeps until a setter
                                // notifies.
                                wait();
                            }
                        }
                        if (event == null) {
                            // Read and cleared under the lock, so a change that comes during the
                            // frame is kept for the next pass.
                            create = !created;
                            change = create || sizeChanged;
                            created = true;
                            sizeChanged = false;
                            requested = false;
                            w = width;
                            h = height;
                        }
                    }
                    if (event != null) {
                        // Outside the lock, so callers on other threads aren't blocked while it
                        // runs.
                        event.run();
                        continue;
                    }
                    // Frame spacing counts from the start of a frame.
                    lastFrame = System.currentTimeMillis();
                    if (create) renderer.onSurfaceCreated(null, null);
                    if (change) renderer.onSurfaceChanged(null, w, h);
                    renderer.onDrawFrame(null);
                }
            } catch (InterruptedException e) {
                // ends the thread
            } finally {
                // Also runs when the renderer or an event throws, so exitAndWait never waits on a
                // dead thread's flag.
                synchronized (this) {
                    exited = true;
                    notifyAll();
                }
            }
        }

        /** Waits at most 5 s, so that a renderer that hangs can't hang the host. */
        void exitAndWait() {
            synchronized (this) {
                exited = true;
                notifyAll();
            }
            // Called on this thread, for example from a queued event, it can't join itself; the
            // loop sees exited on its next pass.
            if (Thread.currentThread() == this) return;
            try {
                join(5000);
            } catch (InterruptedException e) {
                // Keeps the caller's interrupt for it to see.
                Thread.currentThread().interrupt();
            }
        }
    }
}
