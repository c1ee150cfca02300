/*
 * Relays cloud messaging events into the app. A new token is stored in the membership route store.
 * A message received in the foreground starts the main activity, with the data payload and
 * notification fields as extras.
 */
package com.garteren.android.adacmap.service;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garteren.android.adacmap.GlobalResources;

import java.util.Map;

public class CloudMessagingService extends FirebaseMessagingService {
	/**
	 * handle messaging token updates
	 */
	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		// The global resources may not be obtainable here; any exception is swallowed and the
		// token is then not stored.
		GlobalResources globalResources = null;
		try {
			globalResources = GlobalResources.getGlobalResources();
		} catch (Exception ex) {
		}
		// The stored token is read from FirebaseInstanceId, not taken from the parameter.
		if (globalResources != null)
			globalResources.getMembershipUtil().getRouteStore().setDeviceToken(FirebaseInstanceId.getInstance().getToken());
	}

	/**
	 * handle messages coming from the cloud while we're running in the foreground.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Intent i = new Intent();
		i.setClassName(this, "com.garteren.android.adacmap.activity.MainActivity");

		Map<String, String> payload = remoteMessage.getData();
		for (String key : payload.keySet())
			i.putExtra(key, payload.get(key));

		RemoteMessage.Notification notification = remoteMessage.getNotification();
		if (notification != null) {
			String title = notification.getTitle();
			if (title != null)
				i.putExtra("com.garteren.android.adacmap.MESSAGE_TITLE", title);
			String body = notification.getBody();
			if (body != null)
				i.putExtra("com.garteren.android.adacmap.MESSAGE_BODY", body);
			String sound = notification.getSound();
			// An empty sound name is skipped like a missing one.
			if (sound != null && sound.length() > 0)
				i.putExtra("com.garteren.android.adacmap.MESSAGE_SOUND", sound);
		}

		i.putExtra("com.garteren.android.adacmap.FOREGROUND_MESSAGE", true);
		// Needed because the activity is started from a service rather than an activity context.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

}
