/*
 * Keeps one PNG file per contact in a single cache directory, named from the contact's UID plus
 * ".png", so a UID of 42 maps to 42.png there. search decodes that file, or returns null when the
 * directory is unreadable, is not a directory, or lacks the file. put overwrites the file when the
 * directory is writable and otherwise does nothing.
 */
package com.cylatra.kernel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cylatra.util.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;

public class AvatarCache implements AvatarLoader.Cache {

    private File cacheDir;

    public AvatarCache(File cacheDir) {
        this.cacheDir = cacheDir;
    }
    
    @Override
	public Bitmap search(Contact contact) {
    	if (cacheDir.canRead() && cacheDir.isDirectory()) {
    		String nameForSearch = generateFilename(contact);
    		String absolutePathForSearch = cacheDir.getAbsolutePath() + File.separatorChar + nameForSearch;
    		Debug.verbose(AvatarCache.class, "Search for " + absolutePathForSearch);
    		File avatarFile = new File(absolutePathForSearch);
    		if (avatarFile.exists()) {
    			// BitmapFactory.decodeFile returns null for an undecodable file, so a corrupt
    			// entry reads as a miss.
    			return loadBitmap(avatarFile.getPath());
    		}			
		}
    	return null;
	}
	
	private String generateFilename(Contact contact) {
		return contact.getUID() + ".png";
	}

	private Bitmap loadBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	@Override
	public void put(Contact contact, Bitmap bitmapData) {
		if (cacheDir.canWrite() && cacheDir.isDirectory()) {
			String filename = generateFilename(contact);
			File avatarFile = new File(cacheDir.getAbsolutePath(), filename);
			writeBitmap(avatarFile, bitmapData);
		}
	}

	/**
	 * Compress failures are ignored; a partial file could later be read back as a miss.
	 */
	private void writeBitmap(File avatarFile, Bitmap bitmap) {
		try {
			// false truncates any existing file instead of appending to it.
			OutputStream avatarOutput = new FileOutputStream(avatarFile, false);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, avatarOutput);
			avatarOutput.close();
		} catch (IOException e) {
			Debug.error(AvatarCache.class, "Failed to write bitmap into a file");
		}
	}

    private static final FilenameFilter FILENAME_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.endsWith(".png");
        }
    };
}
