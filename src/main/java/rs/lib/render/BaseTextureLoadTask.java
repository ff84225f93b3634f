/*
 * Fills a BaseTexture with bitmap data as a task. On start it finishes at once if the texture
 * already has data, or it takes a bitmap that BitmapManager already holds; otherwise it starts a
 * BitmapRequestTask and waits for that request's finish signal. loadListener then stores the
 * bitmap, fails with an RsError, or cancels, and doCancel detaches the listener from a pending
 * request. loadTask is non-null only while such a request is pending.
 */
package rs.lib.render;

import rs.lib.RsError;
import rs.lib.Log2;
import rs.lib.AppContext;
import rs.lib.bitmap.BitmapData;
import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.BitmapRequestTask;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.TaskEvent;

public class BaseTextureLoadTask extends TextureWrapper {
    /**
     * Set only by the RenderContext constructors; the BaseTexture constructor leaves it null.
     */
    private RenderContext loader;
    private BitmapRequestTask loadTask;

    // Event listener for bitmap load completion
    private final EventListener loadListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Cleared first so that a later doCancel finds no pending request to cancel.
            loadTask = null;
            BitmapRequestTask bitmapRequestTask = (BitmapRequestTask) ((TaskEvent) event).getTask();
            // The listener removes itself, so this request does not call it a second time.
            bitmapRequestTask.onFinishSignal.remove(this);

            if (bitmapRequestTask.isCancelled()) {
                cancel();
            } else {
                BitmapData bitmapData = bitmapRequestTask.getBitmap();
                if (bitmapData == null) {
                    String errorMessage = "BaseTextureLoadTask.onBitmapLoadFinish(), bitmap missing, path="
                            + myBaseTexture.getPath()
                            + ", error=" + bitmapRequestTask.getError()
                            + ", cancelled=" + bitmapRequestTask.isCancelled()
                            + ", finished=" + bitmapRequestTask.isFinished();
                    Log2.error(errorMessage);
                    bitmapRequestTask.release();
                    errorFinish(new RsError("error", errorMessage));
                } else {
                    // If the texture was disposed meanwhile, or got data by another path while the
                    // request ran, it keeps its state: the new bitmap is released instead of
                    // replacing anything, and the task still ends as done.
                    if (myBaseTexture.isDisposed() || myBaseTexture.getData() != null) {
                        bitmapRequestTask.release();
                        done();
                    } else {
                        // Only on this path does the request's bitmap stay in use, so the request
                        // is not released.
                        myBaseTexture.setData(bitmapData);
                        done();
                    }
                }
            }
        }
    };

    public BaseTextureLoadTask(RenderContext renderContext, String texturePath) {
        this(renderContext, texturePath, true);
    }

    /**
     * fromAssets goes to RenderContext.loadTexture, which supplies the BaseTexture this wrapper
     * holds; the two-argument constructor passes true.
     */
    public BaseTextureLoadTask(RenderContext renderContext, String texturePath, boolean fromAssets) {
        super(renderContext.loadTexture(texturePath, fromAssets));
        setName(texturePath);
        this.loader = renderContext;

        // Construction and doStart both refuse the thread returned by the loader's getThread2(),
        // throwing a RuntimeException.
        if (Thread.currentThread() == AppContext.getInstance().loader.getThread2()) {
            throw new RuntimeException("main thread, path=" + texturePath);
        }
    }

    /**
     * Wraps an existing texture. No RenderContext is stored and no thread check runs here, so the
     * first check is the one in doStart.
     */
    public BaseTextureLoadTask(BaseTexture baseTexture) {
        super(baseTexture);
        setName(baseTexture.getPath());
    }

    @Override
    protected void doStart() {
        if (AppContext.getInstance().loader.getThread2() == Thread.currentThread()) {
            throw new RuntimeException("main thread, expecting GL thread");
        }

        if (Log2.debugEnabled) {
            Log2.debug("BaseTextureLoadTask.doStart(), path=" + myBaseTexture.getPath());
        }

        // A texture that already has data needs no bitmap work at all.
        if (myBaseTexture.getData() != null) {
            done();
        } else {
            String path = myBaseTexture.getPath();
            boolean fromAssets = myBaseTexture.isFromAssets();
            BitmapData bitmapData = BitmapManager.getInstance().peekBitmap(path, fromAssets);
            // A bitmap that BitmapManager already holds goes into the texture at once, after
            // requestBitmap2 is called for the same path and source, and no load task is made.
            if (bitmapData != null) {
                BitmapManager.getInstance().requestBitmap2(path, fromAssets);
                myBaseTexture.setData(bitmapData);
                done();
            } else {
                // Otherwise the load runs asynchronously, and the task finishes only when
                // loadListener runs.
                loadTask = new BitmapRequestTask(path, fromAssets);
                loadTask.onFinishSignal.add(loadListener);
                loadTask.start();
            }
        }
    }

    @Override
    protected void doFinish(TaskEvent taskEvent) {
    }

    @Override
    protected void doCancel() {
        // The listener is removed before the cancel, so it does not act on this request. With no
        // pending request, cancelling does nothing here.
        if (loadTask != null) {
            loadTask.onFinishSignal.remove(loadListener);
            loadTask.cancel();
            loadTask = null;
        }
    }

    // Static factory class for creating instances of BaseTextureLoadTask
    public static class TextureLoadTaskFactory extends TextureWrapper.Factory {
        private final BaseTexture texture;

        /**
         * Each create() builds a new task for the same texture, and the texture's path becomes the
         * task's name.
         */
        public TextureLoadTaskFactory(BaseTexture baseTexture) {
            this.texture = baseTexture;
        }

        @Override
        public TextureWrapper create() {
            return new BaseTextureLoadTask(texture);
        }
    }
}
