/*
 * Contact-list callbacks that start a chat with, or remove, the contact at an index.
 */
package com.cylatra.activity.listeners;

public interface ContactListSupport extends ContactInfoSupport {
    void chatWith(int index);
    void removeContact(int index);
}
