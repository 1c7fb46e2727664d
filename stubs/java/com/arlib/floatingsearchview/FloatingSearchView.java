// Stand-in for FloatingSearchView: a search field with an overflow menu (attr floatingSearch_menu) over a list of suggestions shown while focused.
package com.arlib.floatingsearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import java.util.List;

public class FloatingSearchView extends LinearLayout {
    public interface OnQueryChangeListener {
        void onSearchTextChanged(String oldQuery, String newQuery);
    }

    public interface OnSearchListener {
        void onSuggestionClicked(SearchSuggestion searchSuggestion);

        void onSearchAction(String currentQuery);
    }

    public interface OnMenuItemClickListener {
        void onActionMenuItemSelected(MenuItem item);
    }

    public interface OnFocusChangeListener {
        void onFocus();

        void onFocusCleared();
    }

    private final EditText input;
    private final LinearLayout suggestions;
    private OnQueryChangeListener queryChangeListener;
    private OnSearchListener searchListener;
    private OnMenuItemClickListener menuItemClickListener;
    private SearchSuggestionsAdapter.OnBindSuggestionCallback bindSuggestionCallback;
    private OnFocusChangeListener focusChangeListener;
    private CharSequence title;
    private String query = "";
    private boolean skipTextChange;

    public FloatingSearchView(Context context) {
        this(context, null);
    }

    public FloatingSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setFocusableInTouchMode(true);
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(0xFFFFFFFF);
        addView(bar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        input = new EditText(context);
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        bar.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        suggestions = new LinearLayout(context);
        suggestions.setOrientation(VERTICAL);
        suggestions.setBackgroundColor(0xFFFFFFFF);
        suggestions.setVisibility(GONE);
        addView(suggestions, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        int menuId = 0;
        // Only the menu and hint attributes are read here, so the library's other floatingSearch_
        // attributes have no effect in this stub.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            int res = attrs.getAttributeResourceValue(i, 0);
            if (attrs.getAttributeName(i).equals("floatingSearch_menu")) menuId = res;
            else if (attrs.getAttributeName(i).equals("floatingSearch_searchHint"))
                input.setHint(res != 0 ? context.getText(res) : attrs.getAttributeValue(i));
        }
        final int menuRes = menuId;
        if (menuRes != 0) {
            ImageButton overflow = new ImageButton(context);
            overflow.setImageResource(android.R.drawable.ic_menu_more);
            overflow.setBackgroundColor(0);
            bar.addView(overflow, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            overflow.setOnClickListener(v -> {
                PopupMenu menu = new PopupMenu(context, overflow);
                menu.inflate(menuRes);
                // Every menu item goes into this popup, while the library can show items as action
                // icons in the bar itself.
                menu.setOnMenuItemClickListener(item -> {
                    if (menuItemClickListener != null) menuItemClickListener.onActionMenuItemSelected(item);
                    return true;
                });
                menu.show();
            });
        }

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (skipTextChange) return;
                String old = query;
                query = s.toString();
                if (queryChangeListener != null) queryChangeListener.onSearchTextChanged(old, query);
            }
        });
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) return false;
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                if (searchListener != null) searchListener.onSearchAction(query);
                requestFocus();
            }
            return true;
        });
        input.setOnFocusChangeListener((v, hasFocus) -> {
            suggestions.setVisibility(hasFocus ? VISIBLE : GONE);
            if (hasFocus) {
                setText(query);
                if (focusChangeListener != null) focusChangeListener.onFocus();
            } else {
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
                if (title != null) setText(title);
                if (focusChangeListener != null) focusChangeListener.onFocusCleared();
            }
        });
    }

    private void setText(CharSequence text) {
        skipTextChange = true;
        input.setText(text);
        input.setSelection(input.length());
        skipTextChange = false;
    }

    public void setOnQueryChangeListener(OnQueryChangeListener listener) {
        queryChangeListener = listener;
    }

    public void setOnSearchListener(OnSearchListener listener) {
        searchListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnBindSuggestionCallback(SearchSuggestionsAdapter.OnBindSuggestionCallback callback) {
        bindSuggestionCallback = callback;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        focusChangeListener = listener;
    }

    /** Shown in the field while it is not focused; focusing brings the query back. */
    public void setSearchBarTitle(CharSequence title) {
        this.title = title;
        query = title.toString();
        if (!input.hasFocus()) setText(title);
    }

    public void swapSuggestions(List<? extends SearchSuggestion> newSearchSuggestions) {
        // Rows are rebuilt as plain views on each swap, where the library shows suggestions in a
        // RecyclerView.
        suggestions.removeAllViews();
        for (int i = 0; i < newSearchSuggestions.size(); i++) {
            SearchSuggestion item = newSearchSuggestions.get(i);
            LinearLayout row = new LinearLayout(getContext());
            ImageView leftIcon = new ImageView(getContext());
            TextView text = new TextView(getContext());
            text.setText(item.getBody());
            text.setPadding(24, 24, 24, 24);
            row.addView(leftIcon, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            row.setOnClickListener(v -> {
                if (searchListener != null) searchListener.onSuggestionClicked(item);
            });
            if (bindSuggestionCallback != null) bindSuggestionCallback.onBindSuggestion(row, leftIcon, text, item, i);
            suggestions.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }
}
