/*
 * Frame container that implements Checkable with its own flag; setChecked and toggle both update
 * the flag and then repaint the background through one helper.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableLayout extends FrameLayout implements Checkable {

    private boolean checked = false;

    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateBackground(checked);
    }

    @Override
    public void toggle() {
        this.checked = !this.checked;
        updateBackground(checked);
    }

    /**
     * Checked paints a fixed opaque color and unchecked a transparent one; the default false state
     * is not painted until one of the setters runs.
     */
    private void updateBackground(boolean checked) {
        if (checked) {
            setBackgroundColor(0xffb7d1db);
        }
        else {
            setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }
}
