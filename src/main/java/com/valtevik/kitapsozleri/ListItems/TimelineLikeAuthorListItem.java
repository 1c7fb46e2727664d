/*
 * A timeline row about an author; it adds the author's name and id to the shared fields.
 */
package com.valtevik.kitapsozleri.ListItems;

public class TimelineLikeAuthorListItem extends TimelineBaseListItem{

    public String authorName;
    public String authorID;

    /**
     * The final firebaseID parameter is forwarded to the base constructor.
     */
    public TimelineLikeAuthorListItem(String userID, String objectID, String date, String action, String timeDiff, String userName, String userImage, String authorName, String authorID, String firebaseID) {

        super(userID, objectID, date, action, timeDiff, userName, userImage, firebaseID);

        this.authorName = authorName;
        this.authorID = authorID;

    }


}
