/*
 * Holds a user's account and profile data, set either in full through the long constructor or as
 * id, Firebase id, name and image URL through the short one. Getters and setters read and replace
 * each field. getProfileImageURLThumb derives a thumbnail address from the stored image URL by
 * path substitution.
 */
package com.valtevik.kitapsozleri.Models;

import java.util.Calendar;

public class UserInfo {
    /**
     * Kept apart from userID; both are Strings, and the two constructors take userID first.
     */
    private String firebaseID;
    private String userID;
    private String userName;

    private String profileImageURL;

    private String instagram;
    /**
     * Birthday as a Calendar; the reference given is stored and returned, so changes made through
     * it show up here.
     */
    private Calendar birthday;
    private String location;
    private String mail;
    private String bioBookID;
    private String bioQuoteID;
    private String bioBookName;
    private String bioText;
    /**
     * Restriction as a plain int rather than MessageRestrictionEnum, so any int can be stored.
     */
    private int messageRestriction;

    private String iFollow;
    private String heFollows;

    /**
     * userID comes before firebaseID here and in the short constructor, the reverse of the field
     * order.
     */
    public UserInfo(String userID, String firebaseID, String userName, String profileImageURL, String instagram, Calendar birthday, String location, String mail, String bioBookID, String bioQuoteID, String bioBookName, String bioText, int messageRestriction, String iFollow, String heFollows,boolean notRead,String lastMessage) {
        this.firebaseID = firebaseID;
        this.userID = userID;
        this.userName = userName;
        this.profileImageURL = profileImageURL;

        this.birthday = birthday;
        this.instagram = instagram;
        this.location = location;
        this.mail = mail;
        this.bioBookID = bioBookID;
        this.bioQuoteID = bioQuoteID;
        this.bioBookName = bioBookName;
        this.bioText = bioText;
        this.messageRestriction = messageRestriction;
        this.iFollow = iFollow;
        this.heFollows = heFollows;
    }

    /**
     * Fields it does not take stay null, and messageRestriction stays 0.
     */
    public UserInfo(String userID, String firebaseID, String userName, String profileImageURL) {
        this.firebaseID = firebaseID;
        this.userID = userID;
        this.userName = userName;
        this.profileImageURL = profileImageURL;
    }

    public String getFirebaseID() {
        return firebaseID;
    }

    public void setFirebaseID(String value) {
        this.firebaseID = value;
    }

    public String getUserName() {
        return this.userName;
    }

    /**
     * Replaces userName despite the shorter name, pairing with getUserName.
     */
    public void setName(String value) {
        this.userName = value;
    }

    public String getProfileImageURL() {
        return this.profileImageURL;
    }

    /**
     * Swaps every occurrence of the main image folder for the thumb folder. For example,
     * ".../img/profile_images/main/u1.jpg" becomes ".../img/profile_images/thumb/u1.jpg", a URL
     * without the segment comes back unchanged, and a null profileImageURL throws
     * NullPointerException.
     */
    public String getProfileImageURLThumb() {
        return this.profileImageURL.replace("img/profile_images/main","img/profile_images/thumb");
    }

    /**
     * Replaces profileImageURL, so getProfileImageURLThumb follows the new value.
     */
    public void setImageURL(String value) {
        this.profileImageURL = value;
    }

    public String getUserID() {
        return this.userID;
    }

    public void setUserID(String value) {
        this.userID = value;
    }


    public String getInstagram() {
        return this.instagram;
    }

    public void setInstagram(String value) {
        this.instagram = value;
    }


    public Calendar getBirthday() {
        return this.birthday;
    }

    public void setBirthday(Calendar value) {
        this.birthday = value;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    public String getMail() {
        return this.mail;
    }

    public void setMail(String value) {
        this.mail = value;
    }

    public String getBioBookID() {
        return this.bioBookID;
    }

    public void setBioBookID(String value) {
        this.bioBookID = value;
    }

    public String getBioQuoteID() {
        return this.bioQuoteID;
    }

    public void setBioQuoteID(String value) {
        this.bioQuoteID = value;
    }

    public String getBioBookName() {
        return this.bioBookName;
    }

    public void setBioBookName(String value) {
        this.bioBookName = value;
    }

    public String getBioText() {
        return this.bioText;
    }

    public void setBioText(String value) {
        this.bioText = value;
    }

    /**
     * Returned as the raw int; matching it to a MessageRestrictionEnum level is left to the
     * caller.
     */
    public int getMessageRestriction() {
        return this.messageRestriction;
    }

    public void setMessageRestriction(int value) {
        this.messageRestriction = value;
    }

    public String getiFollow() {
        return this.iFollow;
    }

    public void setiFollow(String value) {
        this.iFollow = value;
    }

    public String getHeFollows() {
        return this.heFollows;
    }

    public void setHeFollows(String value) {
        this.heFollows = value;
    }
}
