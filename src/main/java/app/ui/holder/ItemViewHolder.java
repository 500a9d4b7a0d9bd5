/*
 * Base RecyclerView holder that wraps one item view and leaves filling it from a DATA value to
 * subclasses through bind.
 */
package app.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ItemViewHolder<DATA> extends RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(DATA data);
}
