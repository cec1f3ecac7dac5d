/*
 * Checks that a listener can add another listener while the dispatcher's listeners are being
 * iterated. The first listener adds a third during the loop, yet only "first" and "second" are
 * expected to be called, in the order they were added.
 */
package com.cylatra.util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class EventDispatcherTest {

    @Test
    public void aListenerMayAddAnotherWhileAnEventIsDispatched() {
        final EventDispatcher<Runnable> dispatcher = new EventDispatcher<Runnable>();
        final List<String> calls = new ArrayList<String>();
        dispatcher.addListener(new Runnable() {
            @Override
            public void run() {
                calls.add("first");
                dispatcher.addListener(() -> calls.add("added"));
            }
        });
        dispatcher.addListener(() -> calls.add("second"));
        for (Runnable listener : dispatcher.getListeners()) {
            listener.run();
        }
        assertEquals(Arrays.asList("first", "second"), calls);
    }
}
