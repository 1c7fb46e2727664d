/*
 * Holds one quote in a list, with its like state, its posting user's id, name, image and Firebase
 * id, and a dateDiff string.
 */
package com.valtevik.kitapsozleri.ListItems;

public class QuoteItem {
    public String quoteID;
    public String text;
    public String likeCount;
    public boolean isLiked;
    public String dateDiff;
    public String userID;
    public String userName;
    public String firebaseID;
    public String userImage;

    /**
     * The parameter order differs from the field order: userName comes before dateDiff, then
     * userImage, then firebaseID.
     */
    public QuoteItem(String quoteID, String text, String likeCount, boolean isLiked, String userID, String userName, String dateDiff, String userImage, String firebaseID)
    {
        this.quoteID = quoteID;
        this.text = text;
        this.likeCount = likeCount;
        this.isLiked = isLiked;
        this.userID = userID;
        this.userName = userName;
        this.dateDiff = dateDiff;
        this.userImage = userImage;
        this.firebaseID = firebaseID;

    }
}
