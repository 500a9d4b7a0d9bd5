/*
 * Holds a chat author's id, name, avatar and online flag, all fixed at construction; only the id
 * and avatar are exposed, through the User interface that the chat UI reads.
 */
package com.lanrara.vsight.remoteapp.model;

import app.ui.holder.model.User;

/**
 * The author of a chat message.
 */
public class ChatUser implements User {
    private final String id;
    private final String name;
    private final String avatar;
    private final boolean online;

    public ChatUser(String id, String name, String avatar, boolean online) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.online = online;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }
}
