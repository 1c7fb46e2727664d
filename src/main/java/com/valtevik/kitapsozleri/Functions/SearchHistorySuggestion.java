/*
 * Wraps one search string as a parcelable suggestion whose body is that string, so lists of
 * suggestions can be written to and rebuilt from parcels.
 */
package com.valtevik.kitapsozleri.Functions;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class SearchHistorySuggestion implements SearchSuggestion, SearchSuggestions {
    private String text;

    public SearchHistorySuggestion(String text) {
        this.text = text;
    }

    @Override
    public String getBody() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

    public static final Parcelable.Creator<SearchHistorySuggestion> CREATOR = new Parcelable.Creator<SearchHistorySuggestion>() {
        @Override
        public SearchHistorySuggestion createFromParcel(Parcel in) {
            // Reads back the single string that writeToParcel wrote. Any field added later must be
            // written and read in the same order.
            return new SearchHistorySuggestion(in.readString());
        }

        @Override
        public SearchHistorySuggestion[] newArray(int size) {
            return new SearchHistorySuggestion[size];
        }
    };
}
