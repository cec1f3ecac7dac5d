/*
 * Holds one replaceable wrapped object plus a set of listeners, and lets subclasses run work on
 * the main thread. The wrapped reference is volatile, so a value set by wrap() on one thread is
 * seen by readers on other threads. Until wrap() is called, getWrapped returns null.
 */
package com.cylatra.service;

import android.os.Handler;
import android.os.Looper;

import com.cylatra.util.EventDispatcher;

public class Wrapper<Type, Listener>
{
    private volatile Type wrapped;

    private final EventDispatcher<Listener> dispatcher = new EventDispatcher<Listener>();
    private final Handler handler;

    public Wrapper(Looper mainThreadLooper)
    {
        handler = new Handler(mainThreadLooper);
    }

    protected void doInUiThread(Runnable runnable)
    {
        // Runs the runnable at once when the caller is already on the main thread. Otherwise it
        // posts it to the handler built from the constructor's looper, so it runs later on that
        // looper's thread.
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            runnable.run();
        }
        else
        {
            handler.post(runnable);
        }
    }

    public boolean isWrapping()
    {
        return wrapped != null;
    }

    public void wrap(Type wrapped)
    {
        this.wrapped = wrapped;
    }

    public Type getWrapped()
    {
        return wrapped;
    }

    public void addListener(Listener listener)
    {
        dispatcher.addWeakListener(listener);
    }

    public void removeListener(Listener listener)
    {
        dispatcher.removeListener(listener);
    }

    protected Iterable<Listener> getListeners()
    {
        return dispatcher.getListeners();
    }

}
