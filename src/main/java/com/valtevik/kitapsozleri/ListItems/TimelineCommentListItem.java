/*
 * A timeline row for a comment; it adds the book name, book id and comment text to the shared
 * fields.
 */
package com.valtevik.kitapsozleri.ListItems;

public class TimelineCommentListItem extends TimelineBaseListItem {

    public String bookName;
    public String bookID;
    public String comment;

    /**
     * firebaseID is the last parameter here but goes to the base constructor as its eighth
     * argument.
     */
    public TimelineCommentListItem(String userID, String objectID, String date, String action, String timeDiff, String userName, String userImage, String bookName, String bookID, String comment, String firebaseID) {

        super(userID, objectID, date, action, timeDiff, userName, userImage, firebaseID);

        this.bookName = bookName;
        this.bookID = bookID;
        this.comment = comment;

    }

}
