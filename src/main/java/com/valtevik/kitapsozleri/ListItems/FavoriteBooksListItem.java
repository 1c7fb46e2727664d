/*
 * Holds one favourite book, with its id, name, year, like count and liked flag.
 */
package com.valtevik.kitapsozleri.ListItems;

public class FavoriteBooksListItem {

    public String bookID;
    public String name;
    public String year;
    /**
     * The like count stays a string, stored exactly as passed.
     */
    public String likeCount;
    public boolean isLiked;

    public FavoriteBooksListItem(String bookID, String name, String year, String likecount, boolean isLiked) {

        this.bookID = bookID;
        this.name = name;
        this.year = year;
        this.likeCount = likecount;
        this.isLiked = isLiked;

    }

}
