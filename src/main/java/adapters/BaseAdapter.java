/*
 * Adapts a list owned by the caller to RecyclerView, changing that list in place and sending the
 * matching insert and remove notifications. getItemId hands out ids lazily from a counter and
 * keeps them in an identity map, so an id follows the object itself rather than its position or
 * its equals().
 */
package adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * RecyclerView adapter over a list that it changes in place; item ids stay with their items.
 */
public abstract class BaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List items;
    /**
     * Keyed by object identity, so two equal but distinct items get separate ids; removeItem drops
     * the entry so removed items are not kept here.
     */
    private final Map<Object, Long> ids = new IdentityHashMap<Object, Long>();
    private long nextId;

    public BaseAdapter(List items) {
        this.items = items;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public void addItem(Object item, int position) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(Object item) {
        // indexOf uses equals, so the first equal item is the one removed, possibly a different
        // object from the one passed; that object's id entry goes with it.
        int position = items.indexOf(item);
        if (position != -1) {
            ids.remove(items.remove(position));
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        Object item = items.get(position);
        Long id = ids.get(item);
        if (id == null) {
            // Ids start at 0 and only grow, so an id is never reused: after ids 0 and 1, a new or
            // re-added item gets 2.
            id = nextId++;
            ids.put(item, id);
        }
        return id;
    }
}
