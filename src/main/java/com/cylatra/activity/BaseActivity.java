/*
 * Binds this screen to NetService and passes the service binder to registered observers. onCreate
 * binds first. requireImsConnection and requireContactsConnection record an observer and serve it
 * at once if a binder is present; otherwise onServiceConnected serves every recorded observer.
 * establish adds the observer as a listener to the IMS or contact provider, or both, according to
 * the interfaces it implements, and then hands it the binder. onDestroy removes those listeners,
 * clears the list and unbinds. goHome is static so that BasePreferenceActivity shares the same Up
 * navigation.
 */
package com.cylatra.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.actionbarsherlock.view.MenuItem;
import com.cylatra.service.NetService;
import com.cylatra.service.NetServiceBinder;
import com.cylatra.service.contacts.ContactDataProvider;
import com.cylatra.service.ims.ImsDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Screen bound to NetService for its fragments: observers hear of the connection once it is
 * there, and those that are provider listeners are registered with the providers until the
 * screen is destroyed.
 */
public class BaseActivity extends SecureActivity {

    /**
     * This can be called more than once for one observer: on every onServiceConnected, and on
     * every require call made while already connected.
     */
    public interface NetServiceObserver {
        void onConnectionEstablished(NetServiceBinder binder);
    }

    // Initialised with the object, so fragments restored during super.onCreate may already ask.
    private final List<NetServiceObserver> observers = new ArrayList<NetServiceObserver>();

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; a non-null value means the
     * providers can be reached.
     */
    @Nullable
    private NetServiceBinder binder;

    /**
     * True only after bindService reported success; it stops a second bind and makes sure
     * onDestroy unbinds only a connection that exists.
     */
    private boolean bound = false;

    /**
     * While null, goHome returns false and the home item falls through to super.
     */
    @Nullable
    private Class<? extends Activity> home;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            binder = (NetServiceBinder) iBinder;
            // Iterates over a copy because onConnectionEstablished may call requireConnection and
            // add to observers, which would break iteration over the live list.
            for (NetServiceObserver observer : new ArrayList<NetServiceObserver>(observers)) {
                establish(observer);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Provider registrations are left in place; with binder null, later require calls wait
            // for the next connection and onDestroy skips listener removal.
            binder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binding here lets fragments restored inside super.onCreate find bound already set, so
        // bindNetService does not bind again.
        bindNetService();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Listeners can only be removed through a live binder.
        if (binder != null) {
            for (NetServiceObserver observer : observers) {
                if (observer instanceof ImsDataProvider.Listener) {
                    binder.getImsDataProvider().removeImsInfoListener((ImsDataProvider.Listener) observer);
                }
                if (observer instanceof ContactDataProvider.Listener) {
                    binder.getContactDataProvider().removeContactInfoListener((ContactDataProvider.Listener) observer);
                }
            }
        }
        observers.clear();
        // The flag is reset so that a repeated call does not unbind twice.
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onResumeSecured() {
    }

    /**
     * Both entry points do the same thing; the providers an observer joins depend only on the
     * listener interfaces it implements.
     */
    public void requireImsConnection(NetServiceObserver observer) {
        requireConnection(observer);
    }

    public void requireContactsConnection(NetServiceObserver observer) {
        requireConnection(observer);
    }

    /**
     * Null until the service is connected.
     */
    @Nullable
    public ImsDataProvider getImsDataProvider() {
        return binder != null ? binder.getImsDataProvider() : null;
    }

    /**
     * The action bar's home button then leads to the given screen.
     */
    public void setHome(Class<? extends Activity> home) {
        this.home = home;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return goHome(this, home, item) || super.onOptionsItemSelected(item);
    }

    static boolean goHome(Activity activity, @Nullable Class<? extends Activity> home, MenuItem item) {
        if (home != null && item.getItemId() == android.R.id.home) {
            activity.startActivity(new Intent(activity, home).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return true;
        }
        return false;
    }

    private void requireConnection(NetServiceObserver observer) {
        bindNetService();
        // Fragments ask again on every attach; each is kept once.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
        if (binder != null) {
            // When not yet connected, the observer is served later by onServiceConnected.
            establish(observer);
        }
    }

    /**
     * Requires binder to be non-null; both callers check this or have just set it.
     */
    private void establish(NetServiceObserver observer) {
        if (observer instanceof ImsDataProvider.Listener) {
            binder.getImsDataProvider().addImsInfoListener((ImsDataProvider.Listener) observer);
        }
        if (observer instanceof ContactDataProvider.Listener) {
            binder.getContactDataProvider().addContactInfoListener((ContactDataProvider.Listener) observer);
        }
        observer.onConnectionEstablished(binder);
    }

    private void bindNetService() {
        if (!bound) {
            // If bindService returns false, bound stays false and the next call tries again.
            bound = bindService(new Intent(this, NetService.class), connection, BIND_AUTO_CREATE);
        }
    }
}
