/*
 * Stand-in for the ChatKit chat views (com.stfalcon.chatkit), which no registry here serves: the adapter
 * of the message list. Messages, authors and rows are the app's own app.ui.holder types; the
 * newest message is item 0, which the reversed list shows at the bottom.
 */
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.holder.ImageLoader;
import app.ui.holder.ItemViewHolder;
import app.ui.holder.model.Post;

import java.util.ArrayList;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends Post> extends RecyclerView.Adapter<ItemViewHolder<MESSAGE>> {
    private final String senderId;
    private final List<MESSAGE> items = new ArrayList<>();
    private RecyclerView list;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
    }

    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && list != null) {
            list.scrollToPosition(0);
        }
    }

    public MESSAGE getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        list = recyclerView;
    }

    @Override
    public ItemViewHolder<MESSAGE> onCreateViewHolder(ViewGroup parent, int viewType) {
        final TextView row = new TextView(parent.getContext());
        row.setPadding(16, 8, 16, 8);
        return new ItemViewHolder<MESSAGE>(row) {
            @Override
            public void bind(MESSAGE message) {
                row.setText(message.getText());
                row.setTextAlignment(message.getUser().getId().equals(senderId)
                        ? TextView.TEXT_ALIGNMENT_VIEW_END : TextView.TEXT_ALIGNMENT_VIEW_START);
            }
        };
    }

    @Override
    public void onBindViewHolder(ItemViewHolder<MESSAGE> holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
