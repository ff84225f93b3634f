package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Relative layout carrying a public NavigationFragment reference, read by LocationMenuView when
 * focus moves left.
 */
public class NavigationView extends RelativeLayout {
    public NavigationFragment navigationFragment;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
