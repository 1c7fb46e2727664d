/*
 * Holds one conversation row's data for ChatAdapter: two times in epoch milliseconds and the last
 * message, whose time the adapter compares with both to choose unread styling and whether the row
 * is hidden.
 */
package com.valtevik.kitapsozleri.Models;

public class Chat {

    /**
     * Read marker: a last message later than this is unread.
     */
    private long seen;
    private long show;

    private ChatMessage lastChatMessage;

    public Chat() {
    }

    public Chat(long seen, long show, ChatMessage lastChatMessage) {
        this.seen = seen;
        this.show = show;
        this.lastChatMessage = lastChatMessage;

    }

    public ChatMessage getLastChatMessage() {
        return lastChatMessage;
    }

    public void setLastChatMessage(ChatMessage lastChatMessage) {
        this.lastChatMessage = lastChatMessage;
    }

    public long getSeen() {
        return seen;
    }

    public void setSeen(long seen) {
        this.seen = seen;
    }

    public long getShow() {
        return show;
    }

    public void setShow(long show) {
        this.show = show;
    }
}
