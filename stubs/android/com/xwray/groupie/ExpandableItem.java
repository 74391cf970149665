// Stand-in for the Groupie library (com.xwray.groupie), which is not served here: only the members the app calls.
package com.xwray.groupie;

/** An item that heads an ExpandableGroup; the group introduces itself on construction. */
public interface ExpandableItem {
    void setExpandableGroup(ExpandableGroup onToggleListener);
}
