package com.lanrara.vsight.remoteapp.model;

import java.util.Date;

import app.ui.holder.model.Post;

/**
 * A chat message. It is dated when it is made, so the date is never null.
 */
public class Message implements Post {
    private final String id;
    private final ChatUser user;
    private final String text;
    private final Date createdAt = new Date();

    public Message(String id, ChatUser user, String text) {
        this.id = id;
        this.user = user;
        this.text = text;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public ChatUser getUser() {
        return user;
    }
}
