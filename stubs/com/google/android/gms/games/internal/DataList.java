/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A buffer of results (the service's data buffers), read by index; release() empties it. */
public class DataList<T> implements Iterable<T> {
    private List<T> mItems;

    public DataList(List<T> items) {
        mItems = new ArrayList<>(items);
    }

    public int getCount() {
        return mItems.size();
    }

    public T get(int index) {
        return mItems.get(index);
    }

    public void release() {
        mItems = new ArrayList<>();
    }

    @Override
    public Iterator<T> iterator() {
        return mItems.iterator();
    }
}
