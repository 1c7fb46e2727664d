/*
 * Holds one book row. Unlike FavoriteBooksListItem, it keeps the like count as an int and the
 * liked state as a boolean.
 */
package com.valtevik.kitapsozleri.ListItems;

public class BookItem {

    public String name;
    public String year;
    public String bookID;
    public String authorID;
    public String authorName;
    public int likeCount;
    public boolean isLiked;

    public BookItem(String name, String year, String ID, String authorID, String authorName, int likeCount, boolean isLiked){

        this.name = name;
        this.year = year;
        // The constructor's ID parameter is stored in bookID.
        this.bookID = ID;
        this.authorID = authorID;
        this.authorName = authorName;
        this.likeCount = likeCount;
        this.isLiked = isLiked;

    }

}
