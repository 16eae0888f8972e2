/*
 * Builds and updates two notifications: an ongoing progress one under id 100 and a tap-to-dismiss
 * result one under id 101. Below Ice Cream Sandwich the progress one is a Notification with a
 * custom RemoteViews layout; from Ice Cream Sandwich on it comes from a
 * NotificationCompat.Builder. showNotification has to run first, because updateProgress and
 * updateMessage do nothing while the matching builder or notification is null. clearNotification
 * cancels id 100 and drops the builder, so later updates on newer versions are ignored until
 * showNotification runs again.
 */
package com.lanvovex.privatebackup.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvovex.privatebackup.R;
import com.lanvovex.privatebackup.model.TransferStats;
import com.lanvovex.privatebackup.util.NetworkUtil;

public class NotificationHelper
{
	/**
	 * Used only from Ice Cream Sandwich on; null before showNotification and after
	 * clearNotification.
	 */
	private NotificationCompat.Builder builder;
	private NotificationManager notificationManager;
	/**
	 * Used only below Ice Cream Sandwich; set by showNotification and never cleared in this class.
	 */
	private Notification notification;
	private Context context;

	public NotificationHelper(Context context)
	{
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.context = context;
	}

	/**
	 * Maps an error code to user text. Codes 1 and 3 share one branch, 30 and 31 give the wifi
	 * message, and 32 gives the notification_ac_not_met string. Any other code returns null, which
	 * callers test with TextUtils.isEmpty.
	 */
	public String getErrorMessage(int errorCode) 
	{
		String message = null;
		
		switch(errorCode)
		{
			case 1:
			case 3:
				// The same code reads as a server error while a network is available and as a
				// network error when none is.
				if (NetworkUtil.isNetworkAvailable(this.context))
				{
					message = this.context.getResources().getString(R.string.notification_server_error);
				}
				else
				{
					message = this.context.getResources().getString(R.string.notification_network_error);
				}
				break;	
				
			case 31:
			case 30:
				message = this.context.getResources().getString(R.string.notification_wifi_error);		
				break;
				
			case 32:
				message = this.context.getResources().getString(R.string.notification_ac_not_met);		
				break;			
		}
		
		return message;
	}
	
	public void clearNotification()
	{
		// Only the progress notification is cancelled; a result notification under id 101 stays.
		notificationManager.cancel(100);
		builder = null;
	}

	@SuppressWarnings("deprecation")
	public void updateProgress(TransferStats progress)
	{
		// The older path builds a new RemoteViews on each update and replaces the notification's
		// contentView with it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			if (this.notification != null)
			{
				RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);
				// set icon
				mRemoteViews.setImageViewResource(R.id.iv_notificationIcon, R.drawable.app_icon);

				// set title
				String title = this.context.getResources().getString(R.string.notification_title);
				mRemoteViews.setTextViewText(R.id.tv_notificationTitle, title);

				// set progress
				mRemoteViews.setProgressBar(R.id.pb_notification, 100, progress.percent, false);

				// set detail
				mRemoteViews.setTextViewText(R.id.tv_notificationProgressDetail, progress.fileTotal + " (" +  progress.percent + "%)");

				this.notification.contentView = mRemoteViews;
				this.notificationManager.notify(100, this.notification);
			}
		}
		else
		{
			if (this.builder != null)
			{
				// With fileDone 30 of fileTotal 120 and percent 25 the text is "30 / 120" and the
				// info is "25%".
				this.builder.setContentText(progress.fileDone + " / " + progress.fileTotal);
				this.builder.setContentInfo(progress.percent + "%");
				this.builder.setProgress(100, progress.percent, false);

				// Notifying again with id 100 replaces the posted notification instead of adding a
				// second one.
				this.notificationManager.notify(100, this.builder.build());
			}
		}

	}

	@SuppressWarnings("deprecation")
	public void showNotification(Class<?> cls)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{

			// Progress starts at 0 of 100 with info "0%", and setOngoing keeps the user from
			// swiping it away while the task runs.
			this.builder = new NotificationCompat.Builder(this.context).setContentTitle(this.context.getResources().getString(R.string.notification_title))
					.setSmallIcon(R.anim.notification_anim).setProgress(100, 0, false).setContentInfo("0%").setOngoing(true).setTicker("");
		}
		else 
		{
			this.notification = new Notification(R.anim.notification_anim, context.getResources().getString(R.string.notification_title), System.currentTimeMillis());
			
			RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);
			// set icon
			mRemoteViews.setImageViewResource(R.id.iv_notificationIcon, R.drawable.app_icon);

			// set title
			String title = this.context.getResources().getString(R.string.notification_title);
			mRemoteViews.setTextViewText(R.id.tv_notificationTitle, title);

			// set progress
			mRemoteViews.setProgressBar(R.id.pb_notification, 100, 0, false);

			this.notification.contentView = mRemoteViews;			
			// Plain assignment, so any flags set earlier on this Notification are replaced.
			this.notification.flags = Notification.FLAG_ONGOING_EVENT;
		}

		// Nothing is posted in this method; the notification first shows when updateProgress or
		// updateMessage notifies id 100, or when a caller posts getNotification's result.
		if (cls != null) 
		{
			Intent notificationIntent = new Intent(this.context, cls);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// CLEAR_TOP with SINGLE_TOP reuses a running instance of cls, and FLAG_CANCEL_CURRENT
			// replaces any earlier pending intent with request code 0.
			PendingIntent pi = PendingIntent.getActivity(this.context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				this.builder.setContentIntent(pi);
			} 
			else
			{
				this.notification.contentIntent = pi;
			}
		}
		else
		{
			// Without a class an empty Intent is wrapped, so a content intent is set in both
			// cases.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				this.builder.setContentIntent( PendingIntent.getActivity(this.context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
			} 
			else 
			{
				this.notification.contentIntent = PendingIntent.getActivity(this.context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
			}	
		}
	}

	@SuppressWarnings("deprecation")
	public void updateMessage(String message)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			if (this.notification != null)
			{
				// A null or empty message hides the message view; INVISIBLE keeps its space in the
				// layout.
				if (!TextUtils.isEmpty(message))
				{
					this.notification.contentView.setViewVisibility(R.id.tv_notificationMessage, View.VISIBLE);
					this.notification.contentView.setTextViewText(R.id.tv_notificationMessage, message);
				}
				else
				{
					this.notification.contentView.setViewVisibility(R.id.tv_notificationMessage, View.INVISIBLE);
				}
				this.notificationManager.notify(100, this.notification);
			}
		}
		else
		{
			if (this.builder != null)
			{
				// On this path the message goes in unchecked, so a null or empty message clears
				// the content text.
				this.builder.setContentText(message);
	
				this.notificationManager.notify(100, this.builder.build());
			}
		}
	}

	/**
	 * A separate, auto-cancelling notification for a final outcome; a null title falls back to the
	 * standard notification title.
	 */
	public void showResultNotification(String title, String message, Class<?> cls)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context)
				.setSmallIcon(R.drawable.app_icon)
				.setContentText(message);

		PendingIntent pi = null;
		if (cls != null) 
		{
			Intent notificationIntent = new Intent(this.context, cls);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pi = PendingIntent.getActivity(this.context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		else 
		{
			pi = PendingIntent.getActivity(this.context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		if(title == null)
		{
			String titleWithCopyright = this.context.getResources().getString(R.string.notification_title);
			builder.setContentTitle(titleWithCopyright);
		}
		else
		{
			builder.setContentTitle(title);
		}

		builder.setAutoCancel(true);
		builder.setContentIntent(pi);

		// Id 101 keeps this apart from the progress notification, so posting it does not replace
		// id 100.
		notificationManager.notify(101, builder.build());
	}
	
	public void cancelResultNotification()
	{
		notificationManager.cancel(101);
	}
	
	public Notification getNotification()
	{
		// Each call builds a new Notification from the builder; below Ice Cream Sandwich, and
		// after clearNotification, it returns null.
		return builder == null ? null : builder.build();
	}
}
