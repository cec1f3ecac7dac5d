/*
 * Detects the HTC Sense launcher by asking PackageManager which activities resolve the home intent
 * and comparing each activity's class name with the Sense launcher name. The answer is kept in a
 * static Boolean, so only the first call queries the system.
 */
package com.cylatra.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class UIDetector {

    private static Boolean senseUI;
    private static final String SENSE_UI_LAUNCHER_NAME = "com.htc.launcher.Launcher";

    /**
     * Checks once whether the HTC Sense launcher handles the home intent; the result is cached.
     */
    public static boolean isSenseUI(Context context) {
        if (senseUI == null) {
            // Set to false before the query, so a resolved list without the Sense name leaves
            // false cached for later calls.
            senseUI = false;
            final PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            List<ResolveInfo> info = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : info) {
                if (resolveInfo.activityInfo != null &&
                        SENSE_UI_LAUNCHER_NAME.equals(resolveInfo.activityInfo.name)) {
                    senseUI = true;
                    break;
                }
            }
        }
        return senseUI;
    }

}
