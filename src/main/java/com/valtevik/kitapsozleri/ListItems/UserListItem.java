/*
 * Holds one user in a list, with an id, name, image, follow state and Firebase id.
 */
package com.valtevik.kitapsozleri.ListItems;

public class UserListItem {

    public String userName;
    public String ID;
    /**
     * The follow state is a string, stored as given.
     */
    public String isFollow;
    public String image;
    public String firebaseID;

    public UserListItem(String ID, String userName, String image, String isFollow, String firebaseID){

        this.ID = ID;
        this.userName = userName;
        this.image = image;
        this.isFollow = isFollow;
        this.firebaseID = firebaseID;

    }

    /**
     * This shorter form leaves isFollow and firebaseID null.
     */
    public UserListItem(String ID, String userName, String image){

        this.ID = ID;
        this.userName = userName;
        this.image = image;

    }
}
