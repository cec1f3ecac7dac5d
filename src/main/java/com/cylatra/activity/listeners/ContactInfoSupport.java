/*
 * A single callback that asks for the meta information of the item at an index.
 */
package com.cylatra.activity.listeners;

public interface ContactInfoSupport {
    void showMetainfo(int index);
}
