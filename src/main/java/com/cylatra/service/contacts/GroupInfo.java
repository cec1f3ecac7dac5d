package com.cylatra.service.contacts;

/**
 * A contact group: its id (the first group is 0) and its name.
 */
public class GroupInfo {
    /**
     * Both fields are final and set only by the package-private constructor, so a group never
     * changes after it is made.
     */
    final int id;
    final String name;

    GroupInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
