// Stand-in for the Groupie library (com.xwray.groupie), which is not served here: only the members the app calls.
package com.xwray.groupie;

/** Told when a group's rows change. */
public interface GroupDataObserver {
    void onChanged(Group group);
}
