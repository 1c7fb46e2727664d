/*
 * Gives each presence state a fixed integer code and converts a code back to its state.
 */
package com.valtevik.kitapsozleri.Models;

public enum UserOnlineStatusTypeEnum {
    ONLINE(0),
    TYPING(1),
    OFFLINE(2),
    NONE(101);

    UserOnlineStatusTypeEnum(int value) {
        this.value = value;
    }

    /**
     * Package-visible, so the lookup below reads it directly.
     */
    int value;
    String user;

    public int getValue(){
        return this.value;
    }

    /**
     * Compares against the codes of ONLINE, TYPING and OFFLINE in turn; any other code, such as 7
     * or 101, returns NONE.
     */
    public static UserOnlineStatusTypeEnum toUserStatusTypeEnum(int value) {
        UserOnlineStatusTypeEnum status;
        if(value == UserOnlineStatusTypeEnum.ONLINE.value){
            status = UserOnlineStatusTypeEnum.ONLINE;
        }else if(value == UserOnlineStatusTypeEnum.TYPING.value){
            status = UserOnlineStatusTypeEnum.TYPING;
        }else if(value == UserOnlineStatusTypeEnum.OFFLINE.value){
            status = UserOnlineStatusTypeEnum.OFFLINE;
        }else{
            status = UserOnlineStatusTypeEnum.NONE;
        }

        return status;
    }
}
