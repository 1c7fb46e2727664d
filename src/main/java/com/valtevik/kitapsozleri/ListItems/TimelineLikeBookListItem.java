/*
 * A timeline row about a book; it adds the book name and id to the shared fields.
 */
package com.valtevik.kitapsozleri.ListItems;

public class TimelineLikeBookListItem extends TimelineBaseListItem{

    public String bookName;
    public String bookID;

    /**
     * The final firebaseID parameter is forwarded to the base constructor.
     */
    public TimelineLikeBookListItem(String userID, String objectID, String date, String action, String timeDiff, String userName, String userImage, String bookName, String bookID, String firebaseID) {

        super(userID, objectID, date, action, timeDiff, userName, userImage, firebaseID);

        this.bookName = bookName;
        this.bookID = bookID;

    }

}
