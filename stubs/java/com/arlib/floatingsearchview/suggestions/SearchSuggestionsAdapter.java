// Stand-in for FloatingSearchView's SearchSuggestionsAdapter (its bind callback).
package com.arlib.floatingsearchview.suggestions;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

/**
 * Only the bind callback exists here, not the library's RecyclerView adapter.
 */
public class SearchSuggestionsAdapter {
    public interface OnBindSuggestionCallback {
        void onBindSuggestion(View suggestionView, ImageView leftIcon, TextView textView, SearchSuggestion item, int itemPosition);
    }
}
