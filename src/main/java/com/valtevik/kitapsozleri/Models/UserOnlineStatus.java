/*
 * Holds one user's presence: a status type plus either the id of the typing user or the last-seen
 * time when offline. The no-argument constructor and setters let fields be filled one at a time.
 */
package com.valtevik.kitapsozleri.Models;

public class UserOnlineStatus {
    private long lastSeenTime;
    private UserOnlineStatusTypeEnum onlineStatus;
    private String typingUserId;

    public UserOnlineStatus(){}

    public UserOnlineStatus(UserOnlineStatusTypeEnum statusTypeEnum){
        this.onlineStatus = statusTypeEnum;
    }

    /**
     * A String argument always sets TYPING; lastSeenTime stays 0.
     */
    public UserOnlineStatus(String userId){
        this.onlineStatus = UserOnlineStatusTypeEnum.TYPING;
        this.typingUserId = userId;
    }

    /**
     * A long argument always sets OFFLINE; typingUserId stays null.
     */
    public UserOnlineStatus(long lastSeenTime){
        this.onlineStatus = UserOnlineStatusTypeEnum.OFFLINE;
        this.lastSeenTime = lastSeenTime;
    }

    public long getLastSeenTime(){
        return this.lastSeenTime;
    }

    public void setLastSeenTime(long lastSeenTime){
        this.lastSeenTime = lastSeenTime;
    }

    public UserOnlineStatusTypeEnum getOnlineStatusType(){
        return this.onlineStatus;
    }

    public void setOnlineStatusType(UserOnlineStatusTypeEnum onlineStatusType){
        this.onlineStatus = onlineStatusType;
    }

    public String getTypingUserId() {
        return typingUserId;
    }

    public void setTypingUserId(String typingUserId) {
        this.typingUserId = typingUserId;
    }
}
