package yo.lib.radar.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with a chess board of translucent light and dark squares of the given side in
 * pixels, the placeholder of a radar tile that is loading or failed.
 */
public class ChessBoardDrawable extends Drawable {
    private final int mySquareSize;
    private final Paint myLightPaint = new Paint();
    private final Paint myDarkPaint = new Paint();

    public ChessBoardDrawable(int squareSize) {
        mySquareSize = squareSize;
        myLightPaint.setColor(0x30ffffff);
        myDarkPaint.setColor(0x30808080);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        for (int y = bounds.top, row = 0; y < bounds.bottom; y += mySquareSize, row++) {
            for (int x = bounds.left, column = 0; x < bounds.right; x += mySquareSize, column++) {
                Paint paint = (row + column) % 2 == 0 ? myLightPaint : myDarkPaint;
                canvas.drawRect(x, y, Math.min(x + mySquareSize, bounds.right), Math.min(y + mySquareSize, bounds.bottom), paint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        myLightPaint.setAlpha(alpha);
        myDarkPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        myLightPaint.setColorFilter(colorFilter);
        myDarkPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
