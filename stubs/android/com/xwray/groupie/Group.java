// Stand-in for the Groupie library (com.xwray.groupie), which is not served here: only the members the app calls.
package com.xwray.groupie;

/** A run of items in the adapter's flat list. */
public interface Group {
    int getItemCount();

    Item getItem(int position);

    void registerGroupDataObserver(GroupDataObserver observer);

    void unregisterGroupDataObserver(GroupDataObserver observer);
}
