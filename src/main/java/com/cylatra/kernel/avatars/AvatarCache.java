/*
 * Keeps contact avatars as PNG files in the app's cache directory and reads them back as bitmaps.
 * Before writing, images larger than a size taken from dimension resources are shrunk to it. Reads
 * go through openStreamFromFile and BitmapFactory. Writes go through openStreamToFile into a
 * temporary file that is renamed into place. File names come from generateFilename, so the name
 * stored in the index for an id matches the file written here.
 */
package com.cylatra.kernel.avatars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.TypedValue;

import com.cylatra.R;
import com.cylatra.util.Debug;
import com.cylatra.util.SparseWeakCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AvatarCache extends SparseWeakCache<Bitmap> {
    private int width;
    private int height;

    private boolean paused;

    public AvatarCache(Context context) {
        width = convertToPixels(context, R.dimen.avatar_width);
        height = convertToPixels(context, R.dimen.avatar_height);
    }

    /**
     * Reads the dimension through getDimension and passes that value to applyDimension as a dp
     * amount, so the display density is applied to it; the float result is truncated, so 47.9
     * becomes 47.
     */
    private int convertToPixels(Context context, int id) {
        float raw = context.getResources().getDimension(id);
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, raw, context.getResources().getDisplayMetrics());
    }

    @Nullable
    public Bitmap loadAvatar(Context context, String filename) {
        @Nullable InputStream raw = openStreamFromFile(context, filename);
        if (null == raw) {
            return null;
        }

        BufferedInputStream stream = new BufferedInputStream(raw);
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        try {
            stream.close();
            raw.close();
        } catch (IOException e) {
            Debug.error(e);
        }
        return bitmap;
    }

    @Nullable
    private static synchronized InputStream openStreamFromFile(Context context, String filename) {
        @Nullable File parent = context.getCacheDir();
        BufferedInputStream stream = null;
        if (parent != null) {
            try {
                InputStream raw = new FileInputStream(parent.getAbsolutePath() + File.separator + filename);
                stream = new BufferedInputStream(raw);
            } catch (FileNotFoundException ignored) {}
        }

        return stream;
    }

    public void saveBitmap(Context context, Bitmap bitmap, String filename) {
        Debug.debug(ContentProviderDbBridge.class, "Saving bitmap to " + filename);
        synchronized (this) {
            // Scales only when both sides exceed the target, with separate factors per axis, so
            // the aspect ratio can change: for a 96x96 target a 192x144 bitmap gets scaleX 0.5 and
            // scaleY about 0.667 and ends up 96x96, while a 200x50 bitmap is written unchanged.
            if (bitmap.getWidth() > width && bitmap.getHeight() > height) {
                float scaleX = (float) width / bitmap.getWidth();
                float scaleY = (float) height / bitmap.getHeight();

                Matrix matrix = new Matrix();
                matrix.postScale(scaleX, scaleY);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }

        // If the output file cannot be opened, the bitmap is silently not written. It is written
        // under a temporary name and then renamed, so a reader never finds a half-written file.
        @Nullable OutputStream raw = openStreamToFile(context, filename + ".tmp");
        if (null != raw) {
            BufferedOutputStream stream = new BufferedOutputStream(raw);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            try {
                stream.close();
                raw.close();
            } catch (IOException e) {
                Debug.error(e);
            }
            new File(context.getCacheDir(), filename + ".tmp").renameTo(new File(context.getCacheDir(), filename));
        }
    }

    @Nullable
    private static OutputStream openStreamToFile(Context context, String filename) {
        @Nullable File parent = context.getCacheDir();
        FileOutputStream stream = null;
        if (parent != null) {
            try {
                stream = new FileOutputStream(parent.getAbsolutePath() + File.separator + filename);
            } catch (FileNotFoundException ignored) {}
        }
        return stream;
    }


    @NotNull
    public static String generateFilename(int id) {
        return String.format("%d.png", id);
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
