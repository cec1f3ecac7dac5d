/*
 * Keeps two listener registries: a list of strongly held listeners and a list of weak references
 * that do not keep their listeners alive. Both lists are created lazily, on the first add of their
 * kind. getListeners returns a snapshot, so callers can iterate it while listeners add or remove
 * themselves. Building a snapshot that includes weak listeners also prunes references whose
 * listeners were collected.
 */
package com.cylatra.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EventDispatcher<Listener> implements IEventDispatcher<Listener> {

    private List<Listener> listenersList;

    private List<WeakReference<Listener>> weakReferenceList;

    @Override
    public void addListener(Listener listener) {
        // contains compares with equals, so adding an equal listener twice keeps a single entry.
        if (listenersList == null) {
            listenersList = new LinkedList<Listener>();
        }
        if (!listenersList.contains(listener)) {
            listenersList.add(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        if (listener != null && listenersList != null) {
            listenersList.remove(listener);
        }
        if (listener != null && weakReferenceList != null) {
            for (Iterator<WeakReference<Listener>> iterator = weakReferenceList.iterator(); iterator.hasNext(); ) {
                WeakReference<Listener> reference = iterator.next();
                // Weak entries are matched by identity rather than equals, and only the first
                // match is removed.
                if (reference != null && reference.get() == listener) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    public void addWeakListener(Listener listener) {
        // The duplicate check compares referents by identity; references whose listeners were
        // collected are not pruned here but only when ListenerIterable builds a snapshot.
        if (weakReferenceList != null) {
            for (WeakReference<Listener> reference : weakReferenceList) {
                if (reference.get() == listener) {
                    return;
                }
            }
        } else {
            weakReferenceList = new LinkedList<WeakReference<Listener>>();
        }
        weakReferenceList.add(new WeakReference<Listener>(listener));
    }

    /**
     * When only strong listeners exist, a copy of their list is returned; otherwise a snapshot is
     * built. Either way a listener may add or remove listeners while the result is iterated.
     */
    @Override
    public final synchronized Iterable<Listener> getListeners() {
        if (listenersList == null && weakReferenceList == null) {
            return Collections.emptyList();
        } else if (listenersList != null && weakReferenceList == null) {
            return new LinkedList<Listener>(listenersList);
        } else {
            return new ListenerIterable();
        }
    }

    public boolean haveListeners() {
        // Weak references whose listeners were already collected still count until a snapshot
        // prunes them, so this can return true when no listener is reachable.
        return listenersList != null && !listenersList.isEmpty() ||
                weakReferenceList != null && !weakReferenceList.isEmpty();
    }

    public void clear() {
        if (listenersList != null) {
            listenersList.clear();
        }
        if (weakReferenceList != null) {
            weakReferenceList.clear();
        }
    }

    /**
     * Strong listeners are copied first and live weak ones after them, so strong listeners come
     * first in iteration order.
     */
    private class ListenerIterable implements Iterable<Listener> {

        LinkedList<Listener> list = new LinkedList<Listener>();

        public ListenerIterable() {
            if (listenersList != null) {
                list.addAll(listenersList);
            }
            if (weakReferenceList != null) {
                for (Iterator<WeakReference<Listener>> iterator = weakReferenceList.iterator(); iterator.hasNext(); ) {
                    WeakReference<Listener> reference = iterator.next();
                    Listener listener = reference.get();
                    if (listener == null) {
                        iterator.remove();
                    } else {
                        list.add(listener);
                    }
                }
            }
        }

        @Override
        public Iterator<Listener> iterator() {
            return list.iterator();
        }

    }

}
