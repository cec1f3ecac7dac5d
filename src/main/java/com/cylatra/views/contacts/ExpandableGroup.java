/*
 * Holds an id fixed at construction, a settable name that starts empty, and an ordered list of
 * items backed by an ArrayList, with the list operations passed straight through.
 */
package com.cylatra.views.contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of items of the contact list.
 */
public class ExpandableGroup<T> {
    private final int id;
    private String name = "";
    private final List<T> list = new ArrayList<T>();

    /**
     * Defaults to id 0.
     */
    public ExpandableGroup() {
        this(0);
    }

    public ExpandableGroup(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void add(T item) {
        list.add(item);
    }

    /**
     * Removes the first item equal to the argument; false if none matched.
     */
    public boolean remove(Object item) {
        return list.remove(item);
    }

    public boolean contains(Object item) {
        return list.contains(item);
    }

    public T get(int position) {
        return list.get(position);
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public void clear() {
        list.clear();
    }

    /**
     * Returns the backing list itself, so changes made through it change the group.
     */
    public List<T> getList() {
        return list;
    }
}
