/*
 * Holds one user post, with its ids, text, like count, timestamp, author name, images, liked flag
 * and Firebase id.
 */
package com.valtevik.kitapsozleri.ListItems;

import java.util.Calendar;

public class PostsListItem {

    public String postID;
    public String userID;
    public String text;
    public String likeCount;
    /**
     * Unlike the string dates in the other items, this is a Calendar. The constructor stores the
     * reference that was passed in.
     */
    public Calendar dateTime;
    public String userName;
    public String imageURL;
    public boolean isLiked;
    public String firebaseID;
    public String userImageURL;

    /**
     * userImageURL comes after imageURL and before isLiked in the parameters. username is stored
     * in userName.
     */
    public PostsListItem(String postID, String userID, String text, String likeCount, Calendar dateTime, String username, String imageURL, String userImageURL, boolean isLiked, String firebaseID)
    {
        this.postID = postID;
        this.userID = userID;
        this.text = text;
        this.likeCount = likeCount;
        this.dateTime = dateTime;
        this.userName = username;
        this.imageURL = imageURL;
        this.userImageURL = userImageURL;
        this.isLiked = isLiked;
        this.firebaseID = firebaseID;

    }
}
