/*
 * Stand-in for the GCM client library's GCMBaseIntentService (Google's gcm.jar, served by no
 * registry): it hands the intents it receives to the service's callbacks. No registration with
 * a push server takes place.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	protected GCMBaseIntentService(String... senderIds)
	{
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected void onDeletedMessages(Context context, int total)
	{
	}

	protected abstract void onError(Context context, String errorId);

	protected boolean onRecoverableError(Context context, String errorId)
	{
		return true;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()))
		{
			if ("SERVICE_NOT_AVAILABLE".equals(intent.getStringExtra("error")))
			{
				// The stub calls onRecoverableError and ignores what it returns, whereas the GCM
				// library schedules a registration retry with backoff when it returns true.
				onRecoverableError(this, intent.getStringExtra("error"));
			}
			else if (intent.getStringExtra("error") != null)
			{
				onError(this, intent.getStringExtra("error"));
			}
			else if (intent.getStringExtra("unregistered") != null)
			{
				onUnregistered(this, intent.getStringExtra("unregistered"));
			}
			else
			{
				onRegistered(this, intent.getStringExtra("registration_id"));
			}
		}
		else if ("deleted_messages".equals(intent.getStringExtra("message_type")))
		{
			onDeletedMessages(this, Integer.parseInt(intent.getStringExtra("total_deleted")));
		}
		else
		{
			onMessage(this, intent);
		}
	}
}
