/*
 * Mutable chat message bean. The empty constructor and setters allow it to be filled one field at
 * a time, while the four-argument constructor sets every field except key.
 */
package com.valtevik.kitapsozleri.Models;

public class ChatMessage {
    private String message;
    private MessageTypeEnum type;
    private long time;
    private String from;
    /**
     * Has a setter but no getter. It is assigned separately after construction and is never read
     * back through this class.
     */
    private String key;

    public ChatMessage() {
    }

    public ChatMessage(String message, MessageTypeEnum type, long time, String from) {
        this.message = message;
        this.type = type;
        this.time = time;
        this.from = from;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public MessageTypeEnum getType() {
        return type;
    }

    public void setType(MessageTypeEnum type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
