/*
 * User record kept in the Firebase realtime database: name, image link, device token, online
 * status and two ids. The database mapping needs the empty constructor and the getter/setter pairs
 * to read and write it. The tests read these nodes at users/<firebaseID>, with name and
 * onlineStatus fields.
 */
package com.valtevik.kitapsozleri.Models;

import com.google.firebase.database.Exclude;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;

public class User {
    private String name;
    private String imageUrl;
    private String deviceToken;
    private UserOnlineStatus onlineStatus;
    private String id;
    private String firebaseID;

    public User() {
    }

    public User(String name, String imageUrl, String deviceToken, UserOnlineStatus onlineStatus, String id, String firebaseID) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.deviceToken = deviceToken;
        this.onlineStatus = onlineStatus;
        this.id = id;
        this.firebaseID = firebaseID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Exclude
    public String getImageUrlThumb() {
        return AMLFunctions.profileImageThumb(imageUrl);
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public UserOnlineStatus getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(UserOnlineStatus onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirebaseID() {
        return firebaseID;
    }

    public void setFirebaseID(String firebaseID) {
        this.firebaseID = firebaseID;
    }
}
