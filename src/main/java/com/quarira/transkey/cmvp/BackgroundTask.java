/*
 * doWork runs on a new thread, then updateGUI is posted to the main thread. Messages sent to the
 * handler reach doHandleMsg on the main thread.
 */
package com.quarira.transkey.cmvp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Runs doWork off the UI thread, then updateGUI on it; messages go to doHandleMsg.
public abstract class BackgroundTask {
	protected Context context;

	/**
	 * Bound to the main looper, so doHandleMsg and updateGUI run on the UI thread whichever thread
	 * creates the task.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			doHandleMsg(msg);
		}
	};

	public BackgroundTask(Context context) {
		this.context = context;
	}

	public abstract void doWork();

	public abstract void doHandleMsg(Message msg);

	public abstract void updateGUI();

	public void StartWork(boolean hasProgress) {
		new Thread(new Runnable() {
			public void run() {
				doWork();
				// updateGUI is posted only after doWork returns; if doWork throws, the thread ends
				// and updateGUI never runs.
				handler.post(new Runnable() {
					public void run() {
						updateGUI();
					}
				});
			}
		}).start();
	}
}
