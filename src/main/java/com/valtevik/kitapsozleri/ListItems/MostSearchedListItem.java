/*
 * Holds one search query with its integer count.
 */
package com.valtevik.kitapsozleri.ListItems;

public class MostSearchedListItem {

    public String text;
    public int count;

    public MostSearchedListItem(String query, int count) {

        // The query is kept in text.
        this.text = query;
        this.count = count;

    }

}
