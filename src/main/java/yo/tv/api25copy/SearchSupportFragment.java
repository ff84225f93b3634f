/*
 * Setters keep the title, provider and listeners in fields, which onCreateView reads when it
 * builds the layout in code; setters called after that apply to the live views. The result list is
 * a RecyclerView whose ItemBridgeAdapter shows the provider's ObjectAdapter through that adapter's
 * presenters. For speech, the orb calls the SpeechRecognitionCallback. Its owner starts the intent
 * from createSpeechRecognitionIntent and passes the returned data to handleSpeechResult.
 */
package yo.tv.api25copy;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v17.leanback.widget.ItemBridgeAdapter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.SearchOrbView;
import android.support.v17.leanback.widget.SpeechRecognitionCallback;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The TV search screen: a title, a search field with a speech button, and the result rows of the
 * SearchResultProvider shown by their presenters. Typing asks the provider for results, the
 * keyboard's search key and a spoken query submit them, and a click on a row goes to the
 * OnItemViewClickedListener.
 */
public class SearchSupportFragment extends Fragment {

    /**
     * Gives the results for the query and is told of its changes.
     */
    public interface SearchResultProvider {
        /**
         * Its items are bound through an ItemBridgeAdapter, so each one needs a presenter from the
         * adapter's presenter selector.
         */
        ObjectAdapter getResultsAdapter();

        /**
         * Called after every edit of the field, the text put there by handleSpeechResult included;
         * its return value is ignored.
         */
        boolean onQueryTextChange(String newQuery);

        /**
         * Called for the keyboard's search action and for a spoken query handled with submit set;
         * for the keyboard, its result tells whether the action was handled.
         */
        boolean onQueryTextSubmit(String query);
    }

    /**
     * May be set before or after the view exists; setSearchResultProvider points the bridge
     * adapter at it in the latter case.
     */
    private SearchResultProvider provider;
    /**
     * Handed to row holders as they are bound, so a listener set later reaches only rows bound
     * after that.
     */
    private OnItemViewClickedListener itemClickedListener;
    /**
     * While this is unset, clicking the orb does nothing.
     */
    private SpeechRecognitionCallback speechCallback;
    private String title;
    private TextView titleView;
    private EditText searchInput;
    private RecyclerView results;
    private ItemBridgeAdapter bridgeAdapter;

    /**
     * Kept for onCreateView, and shown at once if the title view already exists.
     */
    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) titleView.setText(title);
    }

    public void setSearchResultProvider(SearchResultProvider provider) {
        this.provider = provider;
        // With the list already built, its rows switch to the new provider's adapter.
        if (bridgeAdapter != null) bridgeAdapter.setAdapter(provider.getResultsAdapter());
    }

    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        this.itemClickedListener = listener;
    }

    public void setSpeechRecognitionCallback(SpeechRecognitionCallback callback) {
        this.speechCallback = callback;
    }

    /**
     * Asks the recogniser for free-form speech and for partial results.
     */
    public Intent createSpeechRecognitionIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        return intent;
    }

    /**
     * Puts the first recognised phrase into the search field, and submits it when asked to.
     */
    public void handleSpeechResult(Intent data, boolean submit) {
        // Null data or an empty match list leave the field and the provider untouched.
        if (data == null) return;
        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (matches == null || matches.isEmpty()) return;
        String query = matches.get(0);
        // Setting the text fires the text watcher, so the provider gets the query as a change
        // before any submit.
        if (searchInput != null) searchInput.setText(query);
        if (submit && provider != null) provider.onQueryTextSubmit(query);
    }

    public void focusSearchInput() {
        if (searchInput != null) searchInput.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // 16 dp in pixels: at density 2.0 this is 32 px, which makes the orb 96 px square.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        titleView.setTextSize(24);
        titleView.setText(title);
        root.addView(titleView);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        SearchOrbView speechButton = new SearchOrbView(context);
        speechButton.setOnOrbClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speechCallback != null) speechCallback.recognizeSpeech();
            }
        });
        bar.addView(speechButton, new LinearLayout.LayoutParams(padding * 3, padding * 3));
        searchInput = new EditText(context);
        searchInput.setSingleLine(true);
        // Gives the keyboard a search action, the one the editor action listener below waits for.
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (provider != null) provider.onQueryTextChange(s.toString());
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other actions return false, so their default handling goes on.
                if (actionId != EditorInfo.IME_ACTION_SEARCH || provider == null) return false;
                return provider.onQueryTextSubmit(v.getText().toString());
            }
        });
        // Zero width with weight 1 lets the field take all of the bar's width left beside the orb.
        bar.addView(searchInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);

        results = new RecyclerView(context);
        results.setLayoutManager(new LinearLayoutManager(context));
        // The provider's adapter is attached here if it is already set; otherwise
        // setSearchResultProvider attaches it later.
        bridgeAdapter = new ItemBridgeAdapter() {
            @Override
            public void onBind(ViewHolder holder) {
                // Only a row presenter's holder takes a click listener; other items are bound
                // without one.
                if (holder.getViewHolder() instanceof RowPresenter.ViewHolder) {
                    ((RowPresenter.ViewHolder) holder.getViewHolder()).setOnItemViewClickedListener(itemClickedListener);
                }
            }
        };
        if (provider != null) bridgeAdapter.setAdapter(provider.getResultsAdapter());
        results.setAdapter(bridgeAdapter);
        // Zero height with weight 1 gives the list all the height left below the title and the
        // bar.
        root.addView(results, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onDestroyView() {
        // Detaches the provider's adapter from this bridge; the next onCreateView makes a new
        // bridge and attaches it again.
        bridgeAdapter.clear();
        super.onDestroyView();
    }
}
