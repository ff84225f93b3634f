/*
 * List preference whose single-argument constructor clears the negative button text; the (context,
 * attrs) constructor used for XML inflation leaves it unchanged.
 */
package yo.host.ui.options;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreference(Context context) {
        super(context);
        setNegativeButtonText(null);
    }
}
