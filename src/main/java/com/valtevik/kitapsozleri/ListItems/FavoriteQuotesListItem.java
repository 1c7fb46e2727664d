/*
 * Holds one favourite quote, together with its book id and name, its text, like count and liked
 * flag.
 */
package com.valtevik.kitapsozleri.ListItems;

public class FavoriteQuotesListItem {

    public String bookID;
    public String quoteID;
    public String text;
    public String likeCount;
    public String name;
    public boolean isLiked;

    /**
     * bookID and name come first in the parameter list, ahead of quoteID and text.
     */
    public FavoriteQuotesListItem (String bookID, String name, String quoteID, String text, String likeCount, boolean isLiked)
    {

        this.quoteID = quoteID;
        this.text = text;
        this.likeCount = likeCount;
        this.bookID = bookID;
        this.name = name;
        this.isLiked = isLiked;

    }

}
