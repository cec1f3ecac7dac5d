/*
 * Pushes one IMS toward the status stored for it by the data provider and retries with growing
 * delays until the real status matches. updateState compares the desired and real status, then
 * logs in, logs off or sets the status, and reposts itself on the handler. nextRequestOffset
 * serves both as the next delay and as a flag, where zero means no retry is pending. The notify
 * methods restart, skip or stop this loop, and notifyDestroyed ends it for good.
 */
package com.cylatra.kernel;

import android.os.Handler;

import com.cylatra.service.enums.ImsError;
import com.cylatra.service.enums.Status;
import com.cylatra.service.ims.ImsDataProvider;
import com.cylatra.service.ims.ImsInfo;
import com.cylatra.util.Debug;

class StateKeeperImpl implements StateKeeper
{
    private final static int MAX_REQUEST_OFFSET = 15 * 60 * 1000; //15 min
    private final static int MIN_REQUEST_OFFSET = 5 * 1000; //5 sec
    /**
     * Zero exactly when no retry is scheduled: stopUpdates resets it, and
     * incrementNextRequestOffset makes it nonzero before every post.
     */
    private long nextRequestOffset;
    private IMS ims;
    private Handler handler;
    private Runnable updateTask = new Runnable()
    {
        @Override
        public void run()
        {
            updateState();
        }
    };
    private ImsDataProvider provider;

    StateKeeperImpl(IMS ims, Handler handler, ImsDataProvider provider)
    {
        this.ims = ims;
        this.handler = handler;
        this.provider = provider;
    }

    private void updateState()
    {
        ImsInfo info = provider.getImsInfo(ims.getId());
        if (isStableStatus(info))
        {
            stopUpdates();
            Debug.info(StateKeeperImpl.class, "desired state achieved");
        }
        else
        {
            Status status = info.getDesiredStatus();
            boolean imsLoggedIn = ims.isLoggedIn();
            if (imsLoggedIn)
            {
                switch (status)
                {
                    case OFFLINE:
                        ims.logoff();
                        break;
                    default:
                        ims.setStatus(status, info.getDesiredExtStatus());
                }
            }
            else
            {
                switch (status)
                {
                    // Not logged in and offline is desired, so there is nothing to do, and the
                    // loop stops without scheduling another run.
                    case OFFLINE:
                        stopUpdates();
                        return;
                    default:
                        ims.login();
                }
            }
            incrementNextRequestOffset();
            handler.postDelayed(updateTask, nextRequestOffset);
            Debug.info(StateKeeperImpl.class, "updateStatus next update in " + nextRequestOffset);
        }
    }

    /**
     * Starts at 5 s, then multiplies by 1.9 truncated to whole ms, clamped at 15 min: 5000, 9500,
     * 18050, 34295, 65160, 123804, 235227, 446931, 849168, then 900000 from the tenth round on.
     */
    private void incrementNextRequestOffset()
    {
        if (nextRequestOffset == 0)
        {
            nextRequestOffset = MIN_REQUEST_OFFSET;
        }
        else
        {
            nextRequestOffset = (long) (nextRequestOffset * 1.9);
        }
        nextRequestOffset = Math.min(MAX_REQUEST_OFFSET, nextRequestOffset);
    }

    /**
     * Cancels any pending run and resets the delay, so the next cycle starts again from 5 s.
     */
    private void stopUpdates()
    {
        handler.removeCallbacks(updateTask);
        nextRequestOffset = 0;
    }


    /**
     * Stable when the desired and real status are equal along with their ext status text, or when
     * both are OFFLINE, in which case the ext status is ignored. Concatenating with an empty
     * string turns a null desired ext status into text, so equals cannot throw on it.
     */
    private boolean isStableStatus(ImsInfo info)
    {
        boolean result;

        boolean isStatusesEquals;
        boolean offlineFlag;
        Status desired = info.getDesiredStatus();
        Status realStatus = info.getRealStatus();
        String desiredExtStatus = "" + info.getDesiredExtStatus();
        String realExtStatus = info.getRealExtStatus();
        isStatusesEquals = desired == realStatus && desiredExtStatus.equals(realExtStatus);
        //both of them are offline
        offlineFlag = desired == realStatus && realStatus == Status.OFFLINE;
        result = isStatusesEquals || offlineFlag;
        return result;
    }

    @Override
    public IMS getIms()
    {
        return ims;
    }

    @Override
    public void notifyInternetStateChanged(boolean state)
    {
        // A connectivity change drops any pending retry and its grown delay; regaining the network
        // triggers a check at once, while losing it leaves the loop idle.
        stopUpdates();
        if (state)
        {
            updateState();
        }
    }

    @Override
    public void notifyStateChanged()
    {
        // Runs immediately only when idle, so an event during a pending backoff does not start a
        // second chain of posts.
        if (nextRequestOffset == 0)
        {
            updateState();
        }
    }

    @Override
    public void notifyError(ImsError error)
    {
        // WRONG_PASSWORD stops retrying until another event restarts the loop, DISCONNECTED
        // triggers a check at once if idle, and other errors are ignored.
        switch (error)
        {
            case WRONG_PASSWORD:
                stopUpdates();
                break;
            case DISCONNECTED:
                if (nextRequestOffset == 0)
                {
                    updateState();
                }
                break;
        }
    }

    @Override
    public void notifyDestroyed()
    {
        // Pending runs are cancelled before the handler is dropped; the keeper must not be used
        // afterwards.
        stopUpdates();
        ims = null;
        handler = null;
        provider = null;
    }
}
