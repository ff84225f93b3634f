/*
 * Draws a crop preview made of four filled frame bands with the source image inside them. The
 * source is scaled once to fit the space within the bands and is anchored at the top-left. The
 * constructor sets the bounds and reads the touch margin and bottom inset from the coordinator. It
 * then renders the scaled bitmap and lays out the bands from the bounds. computeSize and
 * getCropRect work out the free space and the crop area from the same margins. recycle releases
 * both bitmaps and detaches the offscreen canvas.
 */
package yo.lib.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import rs.lib.render.Vec2;
import rs.lib.util.DisplayUtil;

import yo.lib.R;

public class CropFrameDrawable extends Drawable {

    private final Paint framePaint;
    private final Rect leftRect;
    private final Rect topRect;
    private final Rect rightRect;
    private final Rect bottomRect;
    private final int cornerSize;
    private final Bitmap sourceBitmap;
    private Bitmap croppedBitmap;
    private final RectF targetRect;
    private RectF sourceRect;
    private final LayersCoordinator provider;
    private Canvas canvas;
    private Matrix matrix;
    private float minWidth;
    private final int mode;
    private final boolean useAltLayout;
    private final int bottomMargin;


    /**
     * setBounds runs first because updateRects reads getBounds. renderBitmap needs cornerSize,
     * bottomMargin, provider, sourceRect and matrix, so it can only run once those are assigned.
     */
    public CropFrameDrawable(Context context, LayersCoordinator provider, int mode, Bitmap sourceBitmap, Rect bounds) {
        int frameColor = ContextCompat.getColor(context, R.color.crop_preview_frame_color);
        setBounds(bounds);

        useAltLayout = DisplayUtil.isTablet(context);
        framePaint = new Paint();
        framePaint.setColor(frameColor);
        framePaint.setStyle(Paint.Style.FILL);
        framePaint.setAntiAlias(true);

        cornerSize = provider.getTouchMargin();
        bottomMargin = provider.getBottomInset();
        // These starting extents are overwritten by updateRects at the end of the constructor.
        leftRect = new Rect(0, 0, cornerSize, cornerSize);
        topRect = new Rect(0, 0, cornerSize, cornerSize);
        rightRect = new Rect(cornerSize, 0, cornerSize, cornerSize);
        bottomRect = new Rect(cornerSize, 0, cornerSize, cornerSize);
        this.provider = provider;
        this.mode = mode;

        this.sourceBitmap = sourceBitmap;
        this.sourceRect = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        this.matrix = new Matrix();

        targetRect = new RectF();
        // The minimum width is 54.85 density-independent pixels converted to pixels, so a density
        // of 2 gives 109.7 px.
        minWidth = 54.85f * context.getResources().getDisplayMetrics().density;
        renderBitmap();
        updateRects();
    }



    /**
     * The left and right bands are cornerSize wide and run the full height. The top and bottom
     * bands fill the gap between them. The bottom band is bottomMargin tall, not cornerSize. For
     * example, with bounds of 1000x800, cornerSize 40 and bottomMargin 120, the left band is 0..40
     * by 0..800 and the top band is 40..960 by 0..40. The right band is 960..1000, and the bottom
     * band is 40..960 by 680..800.
     */
    private void updateRects() {
        leftRect.left = 0;
        leftRect.top = 0;
        leftRect.right = cornerSize;
        leftRect.bottom = this.getBounds().height();

        topRect.left = cornerSize;
        topRect.top = 0;
        topRect.right = this.getBounds().width() - cornerSize;
        topRect.bottom = cornerSize;

        rightRect.left = this.getBounds().width() - cornerSize;
        rightRect.top = 0;
        rightRect.bottom = this.getBounds().height();
        rightRect.right = this.getBounds().width();

        bottomRect.left = cornerSize;
        bottomRect.top = getBounds().height() - bottomMargin;
        bottomRect.right = this.getBounds().width() - cornerSize;
        bottomRect.bottom = this.getBounds().height();
    }

    private void renderBitmap() {
        // The preview is rendered only once. Later calls keep the existing bitmap even if the view
        // size has changed.
        if (croppedBitmap != null) {
            return;
        }
        matrix.reset();
        targetRect.left = 0;
        targetRect.top = 0;
        Vec2 containerSize = provider.getViewSize();
        // The target area comes from the coordinator's view size, not the drawable bounds. A
        // 1000x800 view with the margins above gives 920x640. Bitmap.createBitmap throws if either
        // side truncates to zero or less.
        targetRect.right = containerSize.x - (2 * cornerSize);
        targetRect.bottom = (containerSize.y - cornerSize - bottomMargin);
        this.croppedBitmap = Bitmap.createBitmap((int) targetRect.width(), (int) targetRect.height(), Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(croppedBitmap);
        this.canvas.drawColor(Color.TRANSPARENT);
        // START keeps the aspect ratio and aligns the image to the top-left. A 2000x1000 source in
        // 920x640 scales by 0.46 to 920x460, which leaves 180 transparent rows at the bottom.
        matrix.setRectToRect(sourceRect, targetRect, Matrix.ScaleToFit.START);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(sourceBitmap, 0, 0, null);
    }


    /**
     * The preview is offset by cornerSize on both axes so that it sits just inside the left and
     * top bands.
     */
    @Override
    public void draw(Canvas canvas) {
        //left border
        canvas.drawRect(leftRect, framePaint);
        //top border
        canvas.drawRect(topRect, framePaint);
        //right border
        canvas.drawRect(rightRect, framePaint);
        //bottom border
        canvas.drawRect(bottomRect, framePaint);
        //photo preview
        canvas.drawBitmap(croppedBitmap, cornerSize, cornerSize, null);
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }


    /**
     * The source bitmap is recycled as well, so the caller that passed it in can no longer draw
     * it.
     */
    public void recycle(){
        if (sourceBitmap != null){
            sourceBitmap.recycle();
        }

        if (croppedBitmap != null){
            croppedBitmap.recycle();
        }

        if (this.canvas != null) {
            // This detaches the canvas from the bitmap it was drawing into.
            canvas.setBitmap(null);
        }
    }

    public Vec2 computeSize(){

        Vec2 size = new Vec2();
        // On tablets, or when mode is not 2, the height is the empty strip under the scaled image,
        // which is 640 - 460 = 180 in the example. Otherwise it is the full height minus the top
        // and bottom bands and minWidth, for example 800 - 40 - 120 - 109.7 = 530.3.
        if (useAltLayout || mode != 2) {
            RectF rect = new RectF(sourceRect);
            matrix.mapRect(rect);
            size.y = targetRect.height() - rect.height();
        } else {
            size.y = leftRect.height() - topRect.height() - bottomRect.height() - minWidth;
        }
        // The width is the space between the side bands, which is 1000 - 40 - 40 = 920 in the
        // example.
        size.x = getBounds().width() - leftRect.width() - rightRect.width();
        return size;
    }

    /**
     * This is based on the view size, so with a 1000x800 view it returns (40, 40, 960, 680)
     * whatever the drawable bounds are.
     */
    public Rect getCropRect() {
        //from photo margin to crop margin
        Vec2 photoSize = provider.getViewSize();
        int left = cornerSize;
        int right = (int)photoSize.x - cornerSize;

        //from full size to cropped size
        int top = cornerSize;
        int bottom = (int)photoSize.y - bottomMargin;
        return new Rect(left, top, right, bottom);
    }
}
