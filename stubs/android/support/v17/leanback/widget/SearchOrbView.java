// Stand-in for the leanback library (served by no registry): a round button with an icon, in the
// colours given.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SearchOrbView extends FrameLayout implements View.OnClickListener {

    public static class Colors {
        public int color;
        public int brightColor;
        public int iconColor;

        public Colors(int color) {
            this(color, color);
        }

        public Colors(int color, int brightColor) {
            this(color, brightColor, 0);
        }

        public Colors(int color, int brightColor, int iconColor) {
            this.color = color;
            this.brightColor = brightColor;
            this.iconColor = iconColor;
        }
    }

    private final ImageView icon;
    private final GradientDrawable orb = new GradientDrawable();
    private Colors colors = new Colors(0xFF2B6794);
    private View.OnClickListener listener;

    public SearchOrbView(Context context) {
        this(context, null);
    }

    public SearchOrbView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchOrbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        orb.setShape(GradientDrawable.OVAL);
        icon = new ImageView(context);
        addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // the library's own search icon, as a placeholder: the word in the orb
        icon.setImageDrawable(new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(bounds.height() / 4f);
                canvas.drawText("Search", bounds.exactCenterX(), bounds.exactCenterY() + paint.getTextSize() / 3, paint);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter filter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        });
        setFocusable(true);
        setClickable(true);
        setOnClickListener(this);
        setBackground(orb);
        applyColors();
    }

    public void setOrbColors(Colors colors) {
        this.colors = colors;
        applyColors();
    }

    public Colors getOrbColors() {
        return colors;
    }

    public void setOrbIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    public void setOnOrbClickedListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) listener.onClick(view);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        applyColors();
    }

    private void applyColors() {
        // Only the fill changes, to brightColor on focus; leanback also scales and animates the
        // orb on focus and tints the icon with iconColor, which this stub ignores.
        orb.setColor(hasFocus() ? colors.brightColor : colors.color);
    }
}
