/*
 * Holds one comment, with its date, text, author, device, book and user ids, username, image URL
 * and Firebase id, all as strings.
 */
package com.valtevik.kitapsozleri.ListItems;

public class CommentListItem {

    public String ID;
    public String dateTime;
    public String comment;
    public String author;
    public String devID;
    public String userID;
    public String username;
    public String imageURL;
    public String bookID;
    public String firebaseID;

    /**
     * The parameter order differs from the field order: bookID comes sixth, before userID, so
     * callers must follow this signature.
     */
    public CommentListItem(String ID, String dateTime, String comment, String author, String devID, String bookID, String userID, String username, String imageURL, String firebaseID) {

        this.ID = ID;
        this.dateTime = dateTime;
        this.comment = comment;
        this.author = author;
        this.devID = devID;
        this.bookID = bookID;
        this.userID = userID;
        this.username = username;
        this.imageURL = imageURL;
        this.firebaseID = firebaseID;
    }
}
