/*
 * Relative layout holding the location menu's four buttons, looked up once after inflation, and
 * giving those buttons a path to the navigation fragment through its NavigationView parent.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import yo.app.R;

public class LocationMenuView extends RelativeLayout {
    public LocationMenuButton deleteBetaButton;
    public LocationMenuButton deleteButton;
    public LocationMenuButton downButton;
    public LocationMenuButton upButton;

    public LocationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These fields stay null until inflation finishes, and findViewById leaves one null if its
        // id is absent from the layout.
        this.deleteBetaButton = (LocationMenuButton) findViewById(R.id.delete_beta_button);
        this.upButton = (LocationMenuButton) findViewById(R.id.up_button);
        this.downButton = (LocationMenuButton) findViewById(R.id.down_button);
        this.deleteButton = (LocationMenuButton) findViewById(R.id.delete_button);
    }

    public NavigationFragment getNavigationFragment() {
        // Throws unless the parent is a NavigationView; returns null until that view's
        // navigationFragment is set.
        return ((NavigationView) getParent()).navigationFragment;
    }
}
