/*
 * Holds one feed row that joins a quote with its book, author and posting user. The full
 * constructor fills every field except URL. The short one fills only the book and author fields,
 * leaving the quote and user fields null and isLiked false.
 */
package com.valtevik.kitapsozleri.ListItems;

public class MainListItem {

    public String quoteID;
    public String bookID;
    public String authorID;
    public String authorName;
    public String name;
    public String text;
    public String likeCount;
    public boolean isLiked;
    public String userID;
    public String userName;
    public String userImage;
    public String firebaseID;
    /**
     * Neither constructor sets URL, so it stays null until it is assigned directly.
     */
    public String URL;

    /**
     * The parameter order starts with bookID and name, then the quote fields, then author, user
     * and Firebase id.
     */
    public MainListItem(String bookID, String name, String quoteID, String text, String likeCount, boolean isLiked, String authorID, String authorName, String userID, String userName, String userImage, String firebaseID) {

        this.quoteID = quoteID;
        this.text = text;
        this.likeCount = likeCount;
        this.bookID = bookID;
        this.name = name;
        this.isLiked = isLiked;
        this.authorID = authorID;
        this.authorName = authorName;
        this.userID = userID;
        this.userName = userName;
        this.userImage = userImage;
        this.firebaseID = firebaseID;

    }

    /**
     * bookName is stored in name, the same field the full constructor fills.
     */
    public MainListItem(String bookID, String bookName, String authorID, String authorName) {

        this.bookID = bookID;
        this.name = bookName;
        this.authorID = authorID;
        this.authorName = authorName;

    }
}
