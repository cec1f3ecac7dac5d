/*
 * Memoizes a wrapped converter, holding each output through a SoftReference so the garbage
 * collector may reclaim it and a later lookup recomputes it. convert runs synchronously on the
 * caller's thread. request queues inputs that a background ConversionThread converts ahead of time
 * through the same putSoft path, filling the shared concurrent map. The worker runs only after
 * start, ends when the queue drains or stop is called, and clear and notifyLowMemory empty the
 * cache and queue and stop it.
 */
package com.cylatra.kernel;

import com.cylatra.util.Converter;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConverterPool<Input, Output> implements Converter<Input, Output>, Cache {

    @NotNull
    private Queue<Input> requests;
    @NotNull
    private Map<Input, SoftReference<Output>> cache;
    @NotNull
    private AtomicBoolean stopFlag;

    @NotNull
    private Converter<Input, Output> converter;

    @Nullable
    private ConversionThread thread;

    public ConverterPool(@NotNull Converter<Input, Output> converter) {
        requests = new ConcurrentLinkedQueue<Input>();
        cache = new ConcurrentHashMap<Input, SoftReference<Output>>();
        // Starts true, so no worker runs until start is called; request on its own never launches
        // the first one.
        stopFlag = new AtomicBoolean(true);

        this.converter = converter;
    }

    private class ConversionThread extends Thread {

        @Override
        public void run() {
            // Exits as soon as stop sets the flag, even with inputs still queued.
            while (!stopFlag.get()) {
                Input request = requests.poll();
                if (request != null) {
                    putSoft(request);
                } else {
                    // When the queue is empty the worker ends and clears thread while stopFlag
                    // stays false, so the next request sees both and starts a fresh worker.
                    thread = null;
                    return;
                }
            }
        }
    }

    public synchronized void start() {
        if (thread == null) {
            stopFlag.set(false);
            thread = new ConversionThread();
            thread.start();
        }
    }

    public synchronized void stop() {
        if (thread != null) {
            thread = null;
            stopFlag.set(true);
        }
    }

    @Override
    public void clear() {
        cache.clear();
        requests.clear();
        stop();
    }

    @Override
    public Output convert(Input request) {
        Output result;
        SoftReference<Output> ref = cache.get(request);
        if (ref == null) {
            result = putSoft(request);
        } else if (ref.get() == null) {
            cache.remove(request);
            result = putSoft(request);
        } else {
            result = ref.get();
        }
        return result;
    }

    private Output putSoft(Input request) {
        Output result = converter.convert(request);
        // Null outputs are not cached, so an input that converts to null is converted again on
        // every convert call.
        if (result != null) {
            cache.put(request, new SoftReference<Output>(result));
        }
        return result;
    }

    public void request(Input in) {
        // An input already in the map, even one whose reference was cleared, is not queued; an
        // input requested twice before its conversion finishes is queued twice.
        if (!(cache.containsKey(in))) {
            requests.offer(in);
        }
        if (thread == null && !stopFlag.get()) {
            start();
        }
    }

    @Override
    public void notifyLowMemory() {
        stop();
        clear();
    }
}
