package com.nortevia.xecure.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nortevia.xecure.ui.crypto.ActivityData;

/**
 * Blocker activities find the result object their caller registered in ActivityData.parameters
 * under the "activity_data_param_key" extra, and wake the caller when they finish.
 */
public class BlockerActivityUtil {
	public static final String mParamKey = "activity_data_param_key";

	public static BlockerActivityResult getParam(Activity activity, Intent intent) {
		Object param = null;
		String key = intent == null ? null : intent.getStringExtra(mParamKey);
		if (key != null)
			param = ActivityData.parameters.get(key);
		return param instanceof BlockerActivityResult ? (BlockerActivityResult) param : new BlockerActivityResult();
	}

	public static void finishBlockerActivity(BlockerActivityResult result) {
		if (result != null)
			result.finish();
	}

	/**
	 * Starts a blocker activity and waits (off the main thread) until it finishes; what it handed
	 * back is in the result.
	 */
	public static BlockerActivityResult startBlockerActivity(Context context, Intent intent) {
		BlockerActivityResult result = new BlockerActivityResult();
		String key = "blocker_" + System.identityHashCode(result) + "_" + System.nanoTime();
		ActivityData.parameters.put(key, result);
		try {
			context.startActivity(intent.putExtra(mParamKey, key).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			result.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			ActivityData.parameters.remove(key);
		}
		return result;
	}
}
