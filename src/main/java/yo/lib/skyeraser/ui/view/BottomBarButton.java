/*
 * Bottom-bar button built as a vertical, centred column from an inflated layout that holds an icon
 * and a caption; the setters keep both children in step with the container.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import yo.lib.R;

public class BottomBarButton extends LinearLayout {

    private ImageView icon;
    private TextView caption;

    public BottomBarButton(Context context) {
        super(context);
        initViews();
    }

    public BottomBarButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BottomBarButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflating with attachToRoot true puts the layout's children directly into this LinearLayout.
     * Clipping is turned off so children may draw beyond this view's bounds.
     */
    private void initViews() {
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_bar_button, this, true);
        icon = (ImageView)findViewById(R.id.image);
        caption = (TextView)findViewById(R.id.caption);
        setClipChildren(false);
    }

    public void setButtonDrawable(Drawable iconDrawable){
        icon.setImageDrawable(iconDrawable);
    }

    /**
     * Loads the resource as a vector drawable against the current theme; the cast requires the
     * layout's image view to be an AppCompatImageView.
     */
    public void setButtonDrawable(@DrawableRes int iconRes){
        ((AppCompatImageView)icon).setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), iconRes, getContext().getTheme()));
    }

    /**
     * Passing the state on to the icon lets a state-aware drawable show the disabled look.
     */
    @Override
    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
        icon.setEnabled(enabled);
    }

    /**
     * A null or empty caption removes the text view from the layout, leaving only the icon
     * centred.
     */
    public void setCaption(String text){
        caption.setText(text);
        caption.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
