/*
 * Holds one liker entry, with its date, user id, object id, Firebase id, mail, username and image,
 * all strings copied from the constructor.
 */
package com.valtevik.kitapsozleri.ListItems;

public class LikerItem {

    public String dateTime;
    public String userID;
    public String objectID;
    public String firebaseID;
    public String mail;
    public String username;
    public String image;

    /**
     * The parameters are in the same order as the fields.
     */
    public LikerItem(String dateTime, String userID, String objectID, String firebaseID, String mail, String username, String image) {

        this.dateTime = dateTime;
        this.userID = userID;
        this.objectID = objectID;
        this.firebaseID = firebaseID;
        this.mail = mail;
        this.username = username;
        this.image = image;

    }
}
