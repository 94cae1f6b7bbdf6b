/*
 * Keeps one ongoing upload notification under the fixed id 1337. The constructor registers a
 * low-importance channel whose id and name are both appCode, showOrUpdateNotification posts or
 * replaces the notification and returns it, and cancelNotification removes it. Because the id
 * never changes, each update replaces the single entry instead of adding a new one.
 */
package com.cynotia.backgrounduploader.uploaders.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationHelper {

	final String ChannelId;

	public NotificationHelper(Context context, String appCode) {
		this.ChannelId = appCode;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.getSystemService(NotificationManager.class).createNotificationChannel(
				new NotificationChannel(appCode, appCode, NotificationManager.IMPORTANCE_LOW)
			);
		}
	}

	public Notification showOrUpdateNotification(Context context, int iconId, String title, String body) {
		Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			? new Notification.Builder(context, ChannelId)
			: new Notification.Builder(context);

		// setOnlyAlertOnce keeps later count updates from alerting again after the first post.
		Notification notification = builder
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setSmallIcon(iconId)
			.setContentTitle(title)
			.setContentText(body)
			.build();

		context.getSystemService(NotificationManager.class).notify(1337, notification);
		return notification;
	}

	public void cancelNotification(Context context) {
		context.getSystemService(NotificationManager.class).cancel(1337);
	}
}
