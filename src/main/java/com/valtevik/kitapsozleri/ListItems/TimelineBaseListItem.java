/*
 * Holds the fields that every timeline row shares: acting user, object id, date, action, time
 * difference, user name, image and Firebase id. Each subclass forwards these eight values through
 * the eight-argument constructor and adds its own fields.
 */
package com.valtevik.kitapsozleri.ListItems;

public class TimelineBaseListItem {

    public String userID;
    public String objectID;
    public String date;
    public String action;
    public String timeDiff;
    public String userName;
    public String userImage;
    public String firebaseID;

    /**
     * This leaves every field null.
     */
    public TimelineBaseListItem() {}

    public TimelineBaseListItem(String userID, String objectID, String date, String action, String timeDiff, String userName, String userImage, String firebaseID) {

        this.userID = userID;
        this.objectID = objectID;
        this.date = date;
        this.action = action;
        this.timeDiff = timeDiff;
        this.userName = userName;
        this.userImage = userImage;
        this.firebaseID = firebaseID;

    }

}
