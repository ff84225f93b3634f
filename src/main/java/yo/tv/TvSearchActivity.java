/*
 * Hosts the location search fragment in main_dock and reuses the restored instance after
 * recreation instead of adding a second one. The search key moves focus to the fragment's input
 * rather than opening the system search.
 */
package yo.tv;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import yo.app.R;

public class TvSearchActivity extends Activity  {
    private LocationSearchFragment searchFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_search_activity);
        FragmentManager fm = getFragmentManager();
        // A fragment already in the dock means it was restored.
        if (fm.findFragmentById(R.id.main_dock) == null) {
            searchFragment = new LocationSearchFragment();
            fm.beginTransaction().replace(R.id.main_dock, searchFragment).commit();
        } else {
            searchFragment = (LocationSearchFragment) fm.findFragmentById(R.id.main_dock);
        }
    }

    @Nullable
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public boolean onSearchRequested() {
        searchFragment.focusSearchInput();
        // Returning true reports the search request as handled.
        return true;
    }
}
