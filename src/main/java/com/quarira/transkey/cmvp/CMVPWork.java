/*
 * Runs a BackWork_Type job on the BackgroundTask base. doWork and updateGUI both pass straight to
 * the stored work object, so it must be set through the constructor or setWork before the task
 * starts.
 */
package com.quarira.transkey.cmvp;

import android.content.Context;
import android.os.Message;

public class CMVPWork extends BackgroundTask {
	
	BackWork_Type work = null;

	public CMVPWork(Context _c) {
		super(_c);
	}

	public CMVPWork(Context _c,BackWork_Type inwork) {
		super(_c);
		work = inwork;
	}

	public Boolean running = false;

	

	@Override
	public void doWork() {
		
		running = false;

		work.doWork();
		// Message 0 reaches doHandleMsg, which takes no action for it.
		handler.sendEmptyMessage(0);

	}
	

	@Override
	public void doHandleMsg(Message msg) {
		
		switch (msg.what) {
		case 0:
			break;
		}
	}

	@Override
	public void updateGUI() {
		work.updateGUI();
	}

	public void setWork(BackWork_Type inWork) {
		work = inWork;
	}

	@Override
	public void StartWork(boolean hasProgress) {
		super.StartWork(hasProgress);
	}
	
	
	
}
