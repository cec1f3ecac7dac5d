/*
 * Guards an IMS connection with a four-state lifecycle, so requests reach the protocol hooks only
 * in a fitting state. login moves OFFLINE to CONNECTING, and logoff moves any other state to
 * DISCONNECTING. The notify methods set ONLINE or OFFLINE before passing the event on to IMS.
 * Since setState is private, the state becomes ONLINE only through notifyLogin, so a subclass's
 * connect path has to call it.
 */
package com.cylatra.kernel;

import com.cylatra.service.enums.ImsError;
import com.cylatra.service.enums.Status;
import com.cylatra.service.messages.MessageInfo;
import com.cylatra.util.Debug;

public abstract class SynchronizedIms extends IMS
{
    protected enum State
    {
        ONLINE, CONNECTING, OFFLINE, DISCONNECTING
    }

    private volatile State state = State.OFFLINE;

    private synchronized void setState(State state)
    {
        Debug.info(getClass(), getUid() + " " + state.name().toLowerCase());
        this.state = state;
    }

    protected synchronized State getState()
    {
        return state;
    }

    protected abstract void onLogin();

    protected abstract void onLogoff();

    protected abstract void onSetStatus(Status status, String extStatus);

    protected abstract void onSendMessage(String uid, MessageInfo info);

    @Override
    public void login()
    {
        // Acts only from OFFLINE, so repeated calls while connecting or online are ignored.
        if (getState() == State.OFFLINE)
        {
            setState(State.CONNECTING);
            onLogin();
        }
    }

    @Override
    public void logoff()
    {
        // Also applies while still CONNECTING, cancelling a login in progress.
        if (getState() != State.OFFLINE)
        {
            setState(State.DISCONNECTING);
            onLogoff();
        }
    }

    @Override
    public void setStatus(Status status, String extStatus)
    {
        State loginState = getState();
        // From OFFLINE, a non-offline status only starts login and is not itself sent. While
        // CONNECTING or DISCONNECTING the call does nothing, and OFFLINE while ONLINE means
        // logoff.
        if (loginState == State.OFFLINE && status != Status.OFFLINE)
        {
            login();
        }
        else if (loginState == State.ONLINE)
        {
            if (status == Status.OFFLINE)
            {
                logoff();
            }
            else
            {
                onSetStatus(status, extStatus);
            }
        }
    }

    @Override
    public void sendMessage(String uid, MessageInfo messageInfo)
    {
        // Messages sent outside ONLINE are dropped without notice.
        if (getState() == State.ONLINE)
        {
            onSendMessage(uid, messageInfo);
        }
    }

    @Override
    public void notifyLogin()
    {
        setState(State.ONLINE);
        super.notifyLogin();
    }

    @Override
    public void notifyLogoff()
    {
        setState(State.OFFLINE);
        super.notifyLogoff();
    }

    @Override
    public void notifyError(ImsError error)
    {
        // Only these two errors reset the state to OFFLINE so login can run again; other errors
        // leave it unchanged.
        switch (error)
        {
            case DISCONNECTED:
            case WRONG_PASSWORD:
                setState(State.OFFLINE);
                break;
        }
        super.notifyError(error);
    }

    @Override
    public boolean isLoggedIn()
    {
        return getState() == State.ONLINE;
    }
}
