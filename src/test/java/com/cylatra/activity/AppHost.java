/*
 * Keeps the open screens as a stack of Robolectric activity controllers with a parallel list of
 * request codes. open() pushes and draws a screen; settle() idles the main looper in a loop,
 * pushing screens the top one started and popping finishing ones, until neither happens. The
 * constructor registers the service's binder before any screen is built.
 */
package com.cylatra.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cylatra.service.NetService;
import com.cylatra.service.NetServiceBinder;
import com.cylatra.service.ims.ImsDataProviderWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the program under Robolectric as Android would: NetService created and bound, each started
 * screen opened over the one that started it, finished screens closed with their results handed
 * back. Each screen that opens is drawn to target/screens/NN-Name.png, numbered over the run.
 */
class AppHost {
    final NetServiceBinder binder;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Entry i belongs to the screen at index i of stack; -1 marks a screen opened without asking
     * for a result.
     */
    private final List<Integer> requestCodes = new ArrayList<>();
    /**
     * Static, so numbering carries on across hosts in the same JVM.
     */
    private static int shots;

    AppHost() throws Exception {
        NetService service = Robolectric.buildService(NetService.class).create().get();
        binder = (NetServiceBinder) service.onBind(null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), NetService.class), binder);
        ImsDataProviderWrapper provider = (ImsDataProviderWrapper) binder.getImsDataProvider();
        // Up to 1000 rounds of 10 ms, about 10 seconds, idling the looper each time so the
        // provider can start wrapping; the constructor returns either way.
        for (int i = 0; i < 1000 && !provider.isWrapping(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen as the launcher does and returns the one on top once all has settled. */
    Activity start(Class<? extends Activity> screen) throws Exception {
        open(new Intent(RuntimeEnvironment.getApplication(), screen), -1);
        return settle();
    }

    Activity settle() throws Exception {
        while (true) {
            // Runs what the screens posted, delayed posts included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Activity top = stack.get(stack.size() - 1).get();
            // A start recorded by the top screen is opened over it, after pausing the top as
            // Android does; its request code is kept for the result.
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            if (started != null) {
                stack.get(stack.size() - 1).pause();
                open(started.intent, started.requestCode);
                continue;
            }
            // Looks from the top down for a finishing screen; none means all has settled.
            int i = stack.size() - 1;
            while (i >= 0 && !stack.get(i).get().isFinishing()) {
                i--;
            }
            if (i < 0) {
                return top;
            }
            ActivityController<? extends Activity> finished = stack.remove(i);
            int requestCode = requestCodes.remove(i);
            // After the removal, i == stack.size() only when the finished screen was on top; then
            // the one beneath gets the result, if a request code was given, and is resumed. A
            // finishing screen lower down is just torn down.
            if (i == stack.size() && i > 0) {
                ActivityController<? extends Activity> caller = stack.get(i - 1);
                if (requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(finished.get());
                    shadowOf(caller.get()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                caller.resume();
            }
            finished.pause().stop().destroy();
        }
    }

    void snap(Activity activity) throws Exception {
        View view = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Nothing draws frames here, so the views that fragment transitions leave animating away
        // are ended after a first pass.
        view.draw(new Canvas(bitmap));
        endAnimations(view);
        // Clears the first pass to transparent so nothing from it shows through the second.
        bitmap.eraseColor(0);
        view.draw(new Canvas(bitmap));
        // For example the third snap, of a MainScreenActivity, writes
        // target/screens/03-MainScreenActivity.png.
        File file = new File("target/screens", String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void endAnimations(View view) {
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void open(Intent intent, int requestCode) throws Exception {
        // The intent must name its component; getComponent() is null for an implicit intent.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the new screen through create, start and resume until visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        stack.add(controller);
        requestCodes.add(requestCode);
        // Runs what the new screen posted before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        snap(controller.get());
    }
}
