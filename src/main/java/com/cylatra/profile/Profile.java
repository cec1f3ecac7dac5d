/*
 * Keeps named sections in memory and copies them to and from one app-private file, with the file
 * format left to the given ProfileStorage. commit writes on the calling thread, postCommit runs it
 * on an AsyncTask worker, and load lets the storage fill this profile through getSection; failures
 * in either direction are printed, not thrown.
 */
package com.cylatra.profile;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

public class Profile {
	private ProfileStorage storage;
	/**
	 * TreeMap orders sections by name, which sets the order in which save writes them.
	 */
	private Map<String, Section> sections = new TreeMap<String, Section>();
	private String fileName;
	
	public Profile(String fileName, ProfileStorage storage) {
		setFileName(fileName);
		this.storage = storage;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public Section getSection(String name) {
		Section result = sections.get(name);
		if (result == null) {
			result = new Section(name);
			sections.put(name, result);
		}
		return result;
	}
	
	/**
	 * Synchronized so a background postCommit and a direct commit never write the same file at
	 * once; MODE_PRIVATE replaces the file's contents.
	 */
	public synchronized void commit(Context context) {
		OutputStream stream = null;
		try {
			stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			storage.save(stream, this);
			stream.close();
		} catch (ProfileNotSavedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void postCommit(Context context) {
		(new CommitAsyncTask(context)).execute();
	}
	
	private class CommitAsyncTask extends AsyncTask<Void, Void, Void> {
		private Context context;
		private CommitAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... args) {
			Profile.this.commit(context);
			// Dropped after use so the finished task holds no Context.
			context = null; 
			return null;
		}
	}
	
	public void load(Context context) {
		InputStream stream = null;
		try {
			stream = context.openFileInput(fileName);
			storage.load(stream, this);
			stream.close();
		} catch (ProfileNotLoadedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Iterable<? extends Section> enumerateSections() {
		return sections.values();
	}
}
