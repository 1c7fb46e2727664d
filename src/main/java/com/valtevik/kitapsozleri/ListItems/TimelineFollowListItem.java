/*
 * A timeline row involving two users; the second user's name, image and Firebase id sit beside the
 * shared fields.
 */
package com.valtevik.kitapsozleri.ListItems;

public class TimelineFollowListItem extends TimelineBaseListItem {

    public String userName2;
    public String userImage2;
    public String firebaseID2;

    /**
     * firebaseID goes to the base class, while firebaseID2 is kept with userName2 and userImage2
     * on this subclass.
     */
    public TimelineFollowListItem(String userID, String objectID, String date, String action, String timeDiff, String userName, String userImage, String userName2, String userImage2, String firebaseID, String firebaseID2) {

        super(userID, objectID, date, action, timeDiff, userName, userImage, firebaseID);

        this.userName2 = userName2;
        this.userImage2 = userImage2;
        this.firebaseID2 = firebaseID2;

    }

}
