/*
 * A Parcelable type whose instances supply a body string through getBody.
 */
package com.valtevik.kitapsozleri.Functions;

import android.os.Parcelable;

public interface SearchSuggestions extends Parcelable {
    String getBody();
}
