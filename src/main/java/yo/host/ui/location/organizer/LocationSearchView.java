/*
 * A search bar view that inflates its layout, wires the editor, buttons and suggestion list, and
 * reports user actions through public Signal fields that callers subscribe to. Text edits dispatch
 * textChanged, the keyboard search action dispatches searchSubmitted, and list rows dispatch
 * itemSelected, changeClicked or iconClicked. setState decides which of the progress, error,
 * no-results and suggestions sections is visible. setSuggestions shows the list without touching
 * that state. keyboardShown records whether showKeyboard last ran, so hideKeyboard can skip work
 * unless forced.
 */
package yo.host.ui.location.organizer;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;

import yo.app.R;

public class LocationSearchView extends FrameLayout {
    /**
     * Starts at STATE_DEFAULT, and setState returns early when the value is unchanged, so an
     * initial setState(STATE_DEFAULT) leaves the sections as the inflated layout set them.
     */
    private int state = STATE_DEFAULT;
    private EditText searchEditor;
    private View backButton;
    private View clearButton;
    private View voiceButton;
    /**
     * Reflects only the last showKeyboard or hideKeyboard call; the input method is never asked
     * whether the keyboard is actually visible.
     */
    private boolean keyboardShown;
    private View suggestionsSection;
    private ListView suggestionList;
    /**
     * One instance is reused for every text change, so a listener that keeps the event will later
     * see newer text in it.
     */
    private final SearchTextEvent textChangeEvent = new SearchTextEvent();
    private LayoutInflater layoutInflater;
    private View progressSection;
    private View errorSection;
    private TextView errorMessage;
    private View noResultsSection;
    private TextView noResultsMessage;

    public LocationSearchView(Context context) {
        super(context);
        initViews();
    }

    public LocationSearchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LocationSearchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Every constructor ends here, so all view fields are set before any public method can run.
     */
    private void initViews(){
        layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.location_search_view, this, true);
        // Returning true consumes any touch that reaches this view itself, so it does not fall
        // through to views underneath the search overlay.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                log("onTouch: intercepting");
                return true;
            }
        });
        searchEditor = (EditText) findViewById(R.id.editor);
        searchEditor.setHint(RsLocale.translate("Location Search"));
        searchEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only non-empty text switches to the clear button; emptying the text by hand
                // leaves the clear button showing until clearSearch or reset restores the voice
                // button.
                if (s.length() > 0){
                    showClearButton();
                }
                // Dispatched for every change, including the empty text set by clearSearch, reset
                // or setText("").
                textChangeEvent.text = s.toString();
                textChanged.dispatch(textChangeEvent);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is handled; returning false for other actions lets the
                // editor apply its default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    SearchSubmitEvent event1 = new SearchSubmitEvent();
                    // The submitted text is trimmed, so "  Paris " is sent as "Paris".
                    event1.text = searchEditor.getText() == null ? "" : searchEditor.getText().toString().trim();
                    searchSubmitted.dispatch(event1);
                    handled = true;
                }
                return handled;
            }
        });
        searchEditor.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus opens the keyboard; losing focus hides it only when keyboardShown
                // is set, because the call passes false.
                if (hasFocus){
                    showKeyboard();
                } else {
                    hideKeyboard(false);
                }
            }
        });
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed.dispatch(null);
            }
        });
        voiceButton = findViewById(R.id.voice_button);
        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                voiceClicked.dispatch(null);
            }
        });
        clearButton = findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sections are hidden before the text is emptied, and setting "" also fires
                // textChanged with empty text before clearClicked is dispatched.
                setState(STATE_DEFAULT);
                clearSearch();
                clearClicked.dispatch(null);
            }
        });
        suggestionsSection = findViewById(R.id.suggestions_section);
        suggestionList = (ListView) findViewById(R.id.suggestion_list);
        suggestionList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-driven scroll closes the keyboard, and only while the editor has
                // focus and showKeyboard was the last keyboard call.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL && searchEditor.hasFocus() && keyboardShown)
                    hideKeyboard(false);
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        progressSection = findViewById(R.id.progress_section);
        errorSection = findViewById(R.id.error_section);
        Button button = (Button) findViewById(R.id.retry_button);
        button.setText(RsLocale.translate("Retry"));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                retryClicked.dispatch(null);
            }
        });
        errorMessage = (TextView)findViewById(R.id.erro_message);
        errorMessage.setText(RsLocale.translate("Error"));
        noResultsSection = findViewById(R.id.no_results_section);
        noResultsMessage = (TextView)noResultsSection.findViewById(R.id.message);
    }

    /**
     * Empty body, so every log call in this class has no effect.
     */
    private void log(String message, Object... args){
    }

    public void showKeyboard(){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditor, 0);
        keyboardShown = true;
    }

    /**
     * Passing true hides the keyboard even when keyboardShown is false, which reset uses to close
     * a keyboard that the system opened by other means.
     */
    private void hideKeyboard(boolean b) {
        if (b || this.keyboardShown) {
            searchEditor.clearFocus();
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditor.getWindowToken(), 0);
            keyboardShown = false;
        }
    }

    private void clearSearch(){
        showVoiceButton();
        searchEditor.setText("");
    }

    private void showClearButton() {
        voiceButton.setVisibility(GONE);
        clearButton.setVisibility(VISIBLE);
    }

    /**
     * suggestionsSection is hidden explicitly because setState returns early when the state is
     * already STATE_DEFAULT, which would leave a list shown by setSuggestions visible.
     */
    public void reset() {
        hideKeyboard(true);
        searchEditor.setText("");
        setState(STATE_DEFAULT);
        suggestionsSection.setVisibility(GONE);
        showVoiceButton();
    }

    private void showVoiceButton() {
        voiceButton.setVisibility(VISIBLE);
        clearButton.setVisibility(GONE);
    }

    public void focusSearch() {
        searchEditor.requestFocus();
    }

    /**
     * Plain data for one suggestion row: iconRes 0 means no icon, id becomes the adapter item id,
     * and isCurrent switches the row from the info button to the change button.
     */
    public static class SuggestionItem {
        @DrawableRes public int iconRes;
        public String title;
        public String subtitle;
        public String locationKey;
        public boolean isCurrent;
        public boolean selected;
        public int id;
        public String geoName;
        public boolean hasInfo;

        @Override
        public String toString() {
            return String.format("%s: %s", super.toString(), title);
        }
    }

    /**
     * Builds a new adapter on every call and shows the section directly without updating state, so
     * a later setState to the current state value does not hide this list.
     */
    public void setSuggestions(List<SuggestionItem> list) {
        suggestionList.setAdapter(new SuggestionAdapter(list));
        suggestionsSection.setVisibility(VISIBLE);
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SuggestionSelectEvent event = new SuggestionSelectEvent();
                // getItemAtPosition returns the adapter's getItem, so the event carries the same
                // SuggestionItem object that was passed in the list.
                event.item = (SuggestionItem)parent.getItemAtPosition(position);
                itemSelected.dispatch(event);
            }
        });
    }

    public void hideSuggestions() {
        suggestionsSection.setVisibility(GONE);
    }

    public void setVoiceEnabled(boolean b) {
        // Toggles only the voice button; the clear button keeps whatever visibility it had.
        voiceButton.setVisibility(b? View.VISIBLE:View.GONE);
    }

    /**
     * text must be non-null because its length is read. A non-empty value moves the cursor to the
     * end, so setText("Berlin") leaves the caret after "n".
     */
    public void setText(String text) {
        searchEditor.setText(text);
        if (text.length() > 0)
            searchEditor.setSelection(searchEditor.getText().length());
    }

    public void showError(String message) {
        errorMessage.setText(message);
        setState(STATE_ERROR);
    }

    public void showNoResults(String message) {
        noResultsMessage.setText(message);
        setState(STATE_NO_RESULTS);
    }

    /**
     * Each known state sets all four sections, so only one of them stays visible. An unknown value
     * throws before state is updated, so the old state is kept.
     */
    public void setState(int newState) {
        log("setState: current=%d, new=%d", state, newState);
        if (state == newState) return;
        switch (newState) {
            case STATE_DEFAULT: {
                errorSection.setVisibility(GONE);
                progressSection.setVisibility(GONE);
                noResultsSection.setVisibility(GONE);
                suggestionsSection.setVisibility(GONE);
                break;
            }
            case STATE_LOADING:{
                errorSection.setVisibility(GONE);
                progressSection.setVisibility(VISIBLE);
                noResultsSection.setVisibility(GONE);
                suggestionsSection.setVisibility(GONE);
                break;
            }
            case STATE_ERROR:{
                errorSection.setVisibility(VISIBLE);
                progressSection.setVisibility(GONE);
                noResultsSection.setVisibility(GONE);
                suggestionsSection.setVisibility(GONE);
                break;
            }
            case STATE_NO_RESULTS:{
                errorSection.setVisibility(GONE);
                progressSection.setVisibility(GONE);
                noResultsSection.setVisibility(VISIBLE);
                suggestionsSection.setVisibility(GONE);
                break;
            }
            default:{
                throw new IllegalArgumentException("Unknown state " + newState);
            }
        }
        state = newState;
    }

    /**
     * These events are all created with the same "change" type, so listeners tell them apart by
     * the signal that dispatched them, not by the type string.
     */
    public static class SearchTextEvent extends Event {
        public String text;
        public SearchTextEvent(){
            super("change");
        }
    }

    public static class SearchSubmitEvent extends Event {
        public String text;
        public SearchSubmitEvent(){
            super("change");
        }
    }

    public static class SuggestionSelectEvent extends Event {
        public SuggestionItem item;
        public SuggestionSelectEvent(){
            super("change");
        }
    }

    public static class ItemChangeEvent extends Event {
        public SuggestionItem item;
        public ItemChangeEvent(){
            super("change");
        }
    }

    public static class ItemIconEvent extends Event {
        public SuggestionItem item;
        public ItemIconEvent(){
            super("change");
        }

    }

    /**
     * Private, so outside callers of the public setState must pass the raw values 0 to 3.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_NO_RESULTS = 3;

    /**
     * backPressed, voiceClicked, clearClicked and retryClicked dispatch null; the other signals
     * carry one of the event classes above.
     */
    public Signal backPressed = new Signal();
    public Signal textChanged = new Signal();
    public Signal itemSelected = new Signal();
    /**
     * Fired with an ItemChangeEvent by both a row's info button and its change button.
     */
    public Signal changeClicked = new Signal();
    public Signal searchSubmitted = new Signal();
    public Signal voiceClicked = new Signal();
    public Signal clearClicked = new Signal();
    public Signal retryClicked = new Signal();
    public Signal iconClicked = new Signal();

    /**
     * Keeps a reference to the caller's list rather than a copy, and getItemId returns each item's
     * id field.
     */
    public class SuggestionAdapter extends BaseAdapter {
        private final List<SuggestionItem> items;

        public SuggestionAdapter(List<SuggestionItem> list) {
            items = list;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every visibility, text and listener below is set again for
            // each position to clear state left by the row's previous item.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.location_search_recent_item, null, false);
            }
            final SuggestionItem item = (SuggestionItem)getItem(position);
            TextView view = (TextView) convertView.findViewById(R.id.title);
            view.setText(item.title);
            boolean hasIcon = item.iconRes != 0;
            final ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
            // a row has an icon.
            iconView.setVisibility(hasIcon? VISIBLE:View.INVISIBLE);
            if (hasIcon)
                iconView.setImageResource(item.iconRes);
            final boolean isCurrent = item.isCurrent;
            View infoButton = convertView.findViewById(R.id.info_button);
            // The current location never shows the info button; it gets the change button instead,
            // and both buttons dispatch changeClicked.
            boolean hasInfo = item.hasInfo && !isCurrent;
            infoButton.setVisibility(hasInfo? VISIBLE :View.GONE);
            if (hasInfo && infoButton != null)
                infoButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemChangeEvent event = new ItemChangeEvent();
                        event.item = item;
                        changeClicked.dispatch(event);
                    }
                });
            Button changeButton = (Button) convertView.findViewById(R.id.change_button);
            changeButton.setVisibility(isCurrent? VISIBLE :View.GONE);
            changeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemChangeEvent event = new ItemChangeEvent();
                    event.item = item;
                    changeClicked.dispatch(event);
                }
            });
            changeButton.setText(RsLocale.translate("Change"));
            // The icon is clickable only for a non-current item that has an icon; otherwise the
            // listener is removed and clicks are turned off so a recycled row keeps no old
            // handler.
            if (hasIcon && !isCurrent)
                iconView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemIconEvent event = new ItemIconEvent();
                        event.item = item;
                        iconClicked.dispatch(event);
                    }
                });
            else {
                iconView.setOnClickListener(null);
                iconView.setClickable(false);
            }
            return convertView;
        }
    }
}
