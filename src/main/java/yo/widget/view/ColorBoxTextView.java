/*
 * Horizontal compound view that pairs a color swatch with a text label. Every constructor inflates
 * color_text_view into this layout and caches the two children, and setText and setBoxColor pass
 * their values straight to them.
 */
package yo.widget.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import yo.app.R;

public class ColorBoxTextView extends LinearLayout {
    private TextView textView;
    private ColorBoxView boxView;

    public ColorBoxTextView(Context context) {
        super(context);
        initViews();
    }

    public ColorBoxTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ColorBoxTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setOrientation(LinearLayout.HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this layout; the layout
        // must provide color_box as a ColorBoxView and text_view as a TextView for the casts below
        // to succeed.
        inflater.inflate(R.layout.color_text_view, this, true);

        boxView = (ColorBoxView) findViewById(R.id.color_box);
        textView = (TextView) findViewById(R.id.text_view);
    }

    public void setText(String text) {
        // textView is always set, because every constructor calls initViews first.
        textView.setText(text);
    }

    public void setBoxColor(int color) {
        boxView.setColor(color);
    }


}
