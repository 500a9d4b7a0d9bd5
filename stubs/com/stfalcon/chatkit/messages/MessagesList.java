/*
 * Stand-in for the ChatKit chat views (com.stfalcon.chatkit), which no registry here serves: the message
 * list, newest message at the bottom.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MessagesList extends RecyclerView {
    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true));
    }
}
