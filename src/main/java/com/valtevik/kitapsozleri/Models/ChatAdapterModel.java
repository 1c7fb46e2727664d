/*
 * Immutable pairing of a Chat with a chatUser string; only the constructor sets them.
 */
package com.valtevik.kitapsozleri.Models;

public class ChatAdapterModel {
    private Chat chat;
    private String chatUser;

    public ChatAdapterModel(Chat chat, String chatUser) {
        this.chat = chat;
        this.chatUser = chatUser;
    }

    public Chat getChat() {
        return chat;
    }

    public String getChatUser() {
        return chatUser;
    }
}
