// Stand-in for the leanback library (served by no registry): a screen that tells of an error
// with a title, an image, a message and a button.
package android.support.v17.leanback.app;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ErrorFragment extends Fragment {
    private String title;
    private Drawable drawable;
    private CharSequence message;
    private boolean defaultBackground;
    private String buttonText;
    private View.OnClickListener buttonClickListener;

    private LinearLayout root;
    private TextView titleView;
    private ImageView imageView;
    private TextView messageView;
    private Button button;

    public void setTitle(String title) {
        this.title = title;
        update();
    }

    public String getTitle() {
        return title;
    }

    public void setImageDrawable(Drawable drawable) {
        this.drawable = drawable;
        update();
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        update();
    }

    public void setDefaultBackground(boolean defaultBackground) {
        this.defaultBackground = defaultBackground;
        update();
    }

    public void setButtonText(String text) {
        this.buttonText = text;
        update();
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        this.buttonClickListener = listener;
        update();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        titleView = new TextView(inflater.getContext());
        titleView.setTextSize(24);
        imageView = new ImageView(inflater.getContext());
        messageView = new TextView(inflater.getContext());
        button = new Button(inflater.getContext());
        root.addView(titleView);
        root.addView(imageView);
        root.addView(messageView);
        root.addView(button);
        update();
        return root;
    }

    private void update() {
        if (root == null) return;
        titleView.setText(title);
        imageView.setImageDrawable(drawable);
        imageView.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
        messageView.setText(message);
        button.setText(buttonText);
        button.setOnClickListener(buttonClickListener);
        button.setVisibility(buttonText == null ? View.GONE : View.VISIBLE);
        root.setBackgroundColor(defaultBackground ? Color.rgb(0x30, 0x30, 0x30) : Color.TRANSPARENT);
    }
}
