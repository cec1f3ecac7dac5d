/*
 * Runs added steps strictly one after another: each step gets a fresh listener, and only its
 * onFinish call starts the next step. After the last step, or at once if none were added, the
 * caller's listener receives onFinish. Steps are removed as they run, so a later perform only runs
 * steps added since. Calling perform while one is still running throws IllegalStateException.
 */
package com.cylatra.app;

import android.content.Context;

import com.cylatra.kernel.offline.ProgressListener;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class AsyncSequence {
	public static interface Step {
		void perform(Context context, ProgressListener progressListener);
	}
	
	private LinkedList<AsyncSequence.Step> initSteps = new LinkedList<AsyncSequence.Step>();
	private AtomicBoolean performInProgress = new AtomicBoolean(false);
	private ProgressListener performListener;
	private Context performContext;
	
	public void addStep(AsyncSequence.Step initStep) {
		initSteps.add(initStep);
	}

	public void perform(Context context, ProgressListener progressListener) {
		ensureClear();
		startPerform(context, progressListener);
		if (initSteps.isEmpty()) {
			finishPerform();
		} else {
			doNextInitStep();
		}
	}
	
	private void doNextInitStep() {
		if (!initSteps.isEmpty()) {
			final AsyncSequence.Step currentStep = initSteps.getFirst();
			initSteps.remove(currentStep);
			// A step that calls onFinish synchronously recurses straight into the next step, so
			// the stack grows with the number of steps.
			currentStep.perform(performContext, new ProgressListener() {
				@Override
				public void onFinish() {
					doNextInitStep();
				}
			});
		} else {
			finishPerform();
		}
	}

	private void startPerform(Context context, ProgressListener progressListener) {
		this.performInProgress.set(true);
		this.performListener = progressListener;
		this.performContext = context;
	}
	
	private void finishPerform() {
		this.performInProgress.set(false);
		if (performListener != null) {
			performListener.onFinish();
		}
		this.performListener = null;
		this.performContext = null;
	}

	private void ensureClear() {
		if (this.performInProgress.get()) {
			throw new IllegalStateException("Another perform was called");
		}
	}
}
