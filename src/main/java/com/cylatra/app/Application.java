/*
 * Process-wide singleton that builds the app's shared services when first asked for them: the auth
 * manager with its encryptor, access control, skins, the user profile and the avatar cache. Each
 * getter creates its object on the first call and returns the same one after that. instance() is
 * set only in onCreate, so code that reaches for Application.instance(), such as the key holder,
 * needs the application to be created first. shutdown saves the profile, stops the network
 * service, sends the shutdown broadcast and then kills the process.
 */
package com.cylatra.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.cylatra.auth.AccessController;
import com.cylatra.auth.AuthManager;
import com.cylatra.auth.Encryptor;
import com.cylatra.auth.KeyHolder;
import com.cylatra.broadcast.ShutdownBroadcastReceiver;
import com.cylatra.kernel.Preferences;
import com.cylatra.kernel.avatars.AvatarCache;
import com.cylatra.profile.Profile;
import com.cylatra.profile.XmlProfileStorage;
import com.cylatra.service.NetService;
import com.cylatra.skin.SkinManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Application extends android.app.Application {

    /**
     * Set by onCreate and null until then.
     */
    private static Application instance = null;

    private AuthManager authManager;

    private AccessController accessController;

    private SkinManager skinManager;

    @Nullable
    private AvatarCache avatarCache;

    @Nullable
    private Profile userProfile;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public Application() {
    }

    public static Application instance() {
        return instance;
    }

    /**
     * Built as a field while the application object is constructed, so it posts to that thread's
     * looper; shutdown uses it to schedule the process kill.
     */
    private Handler handler = new Handler();

    public void shutdown(){
        // The steps run on a background thread, with the application itself passed in as the
        // context.
        AsyncTask<Context, Void, Void> shutdownTask = new AsyncTask<Context, Void, Void>() {
            @Override
            protected Void doInBackground(Context... params) {
                final Context context = params[0];

                getUserProfile().commit(context);

                Intent intent = new Intent().setClass(context, NetService.class);
                context.stopService(intent);

                sendBroadcast(ShutdownBroadcastReceiver.intent());

                // When the user set their own master, the stored copy is cleared, so the next
                // getAuthManager finds no master and leaves the encryptor without a key.
                if (Preferences.Booleans.USER_DEFINED_MASTER.get(context, false)) {
                    if (authManager != null && authManager.getKeyHolder() != null) {
                        authManager.getKeyHolder().save(KeyHolder.Type.MASTER, null);
                    }
                }

                // The process is killed 3000 ms after the stop request and the broadcast have been
                // sent.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 3000);

                return null;
            }
        };

        shutdownTask.execute(this);
    }

    @NotNull
    public AuthManager getAuthManager() {
        // On the first call, a master kept in the key holder unlocks the slave key at once; if
        // none is stored, the encryptor has no key yet.
        if (authManager == null) {
            authManager = new AuthManager();
            byte[] master = authManager.getKeyHolder().load(KeyHolder.Type.MASTER);
            if (master != null) {
                authManager.setMaster(master);
            }
        }
        return authManager;
    }

    @NotNull
    public Encryptor getEncryptor() {
        return getAuthManager().getEncryptor();
    }

    @NotNull
    public AccessController getAccessController() {
        if (accessController == null) {
            accessController = new AccessController();
        }
        return accessController;
    }

    public boolean isSecured() {
        return getAccessController().isSecure();
    }

    @NotNull
    public SkinManager getSkinManager() {
        if (skinManager == null) {
            skinManager = new SkinManager(this);
        }
        return skinManager;
    }

    @NotNull
    public Profile getUserProfile() {
        // Loaded once from XML storage under the name user_profile; shutdown commits this same
        // object.
        if (userProfile == null) {
            XmlProfileStorage storage = new XmlProfileStorage();
            userProfile = new Profile("user_profile", storage);
            userProfile.load(this);
        }
        return userProfile;
    }

    @NotNull
    public AvatarCache getAvatarCache() {
        if (avatarCache == null) {
            avatarCache = new AvatarCache(this);
        }
        return avatarCache;
    }

    @Override
    public void onLowMemory() {
        // Frees cached avatars when memory runs low, and creates the cache first if it was never
        // used.
        getAvatarCache().flush();
    }
}
