package com.cylatra.util;

/**
 * Defines the functions needed for register listeners, remove them and replay events
 */
public interface IEventDispatcher<Listener> {

    /**
     * Adds the specified Listener to the Listener queue
     *
     * @param listener the Listener implementation to add
     */
    void addListener(Listener listener);

    /**
     * Removes the specified Listener from the Listener queue
     *
     * @param listener the Listener implementation to remove
     */
    void removeListener(Listener listener);

    /**
     * Gets the Iterable object to iterate safely through the listeners list
     *
     * @return Iterable listener list
     */
    Iterable<Listener> getListeners();

}
