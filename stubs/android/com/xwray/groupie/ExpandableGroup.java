// Stand-in for the Groupie library (com.xwray.groupie), which is not served here: only the members the app calls.
package com.xwray.groupie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A header group followed by child groups that show only while expanded. */
public class ExpandableGroup implements Group, GroupDataObserver {
    private final Group parent;
    private final List<Group> children = new ArrayList<>();
    private final List<GroupDataObserver> observers = new ArrayList<>();
    private boolean isExpanded;

    public ExpandableGroup(Group expandableItem) {
        this(expandableItem, false);
    }

    public ExpandableGroup(Group expandableItem, boolean isExpanded) {
        this.parent = expandableItem;
        this.isExpanded = isExpanded;
        expandableItem.registerGroupDataObserver(this);
        ((ExpandableItem) expandableItem).setExpandableGroup(this);
    }

    public void add(Group group) {
        add(children.size(), group);
    }

    public void add(int position, Group group) {
        group.registerGroupDataObserver(this);
        children.add(position, group);
        notifyObservers();
    }

    public void addAll(Collection<? extends Group> groups) {
        for (Group g : groups) g.registerGroupDataObserver(this);
        children.addAll(groups);
        notifyObservers();
    }

    public void remove(Group group) {
        if (children.remove(group)) {
            group.unregisterGroupDataObserver(this);
            notifyObservers();
        }
    }

    public void removeAll(Collection<? extends Group> groups) {
        for (Group g : new ArrayList<>(groups)) remove(g);
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        if (isExpanded != expanded) {
            isExpanded = expanded;
            notifyObservers();
        }
    }

    public void onToggleExpanded() {
        setExpanded(!isExpanded);
    }

    public Group getGroup(int position) {
        return position == 0 ? parent : children.get(position - 1);
    }

    public int getGroupCount() {
        return 1 + (isExpanded ? children.size() : 0);
    }

    public int getChildCount() {
        return children.size();
    }

    public int getPosition(Group group) {
        if (group == parent) return 0;
        int index = children.indexOf(group);
        return index < 0 ? -1 : index + 1;
    }

    @Override
    public int getItemCount() {
        int count = parent.getItemCount();
        if (isExpanded) for (Group g : children) count += g.getItemCount();
        return count;
    }

    @Override
    public Item getItem(int position) {
        for (int i = 0; i < getGroupCount(); i++) {
            Group g = getGroup(i);
            if (position < g.getItemCount()) return g.getItem(position);
            position -= g.getItemCount();
        }
        throw new IndexOutOfBoundsException("Wanted item at " + position + " but there are only " + getItemCount() + " items");
    }

    @Override
    public void registerGroupDataObserver(GroupDataObserver observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    @Override
    public void unregisterGroupDataObserver(GroupDataObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void onChanged(Group group) {
        notifyObservers();
    }

    /**
     * Every change reaches observers as a change of the whole group, where Groupie reports the
     * exact inserted, removed and changed ranges.
     */
    protected void notifyObservers() {
        for (GroupDataObserver o : new ArrayList<>(observers)) o.onChanged(this);
    }
}
