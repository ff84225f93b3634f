/*
 * Draws a box that fills the whole view in a fill color and then outlines it with a 1 dp stroke.
 * The fill starts as opaque white and the frame as opaque black, and either can be changed later.
 */
package yo.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import yo.lib.radar.utils.LayoutUtils;

public class ColorBoxView extends View {
    private Paint fillPaint;
    private Paint framePaint;
    private Rect bounds;

    public ColorBoxView(Context context) {
        super(context);
        initPaints();
    }

    public ColorBoxView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ColorBoxView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF000000);
        // The stroke is 1 dp converted to pixels, so the frame looks the same thickness on any
        // screen density.
        paint.setStrokeWidth(LayoutUtils.convertDipToPixels(getContext(), 1));
        framePaint = paint;

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        fillPaint = paint;

        // Starts empty, so nothing is drawn until onSizeChanged gives the real size.
        bounds = new Rect(0, 0, 0, 0);
    }

    public void setFrameColor(int color) {
        // This does not invalidate, unlike setColor, so a new frame color shows only on the next
        // draw.
        framePaint.setColor(color);
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The box covers the full view from the origin, and it is rebuilt on every size change.
        bounds = new Rect(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The fill is drawn first and the frame on top; the stroke is centred on the edge, so half
        // of it falls outside the view and is clipped.
        canvas.drawRect(bounds, fillPaint);
        canvas.drawRect(bounds, framePaint);
    }


}
