/*
 * Shows a running log of network connectivity changes and posts a status notification when the
 * connection goes up or down. onCreate prepares an exit-confirmation dialog and registers a
 * receiver for connectivity broadcasts. Each broadcast is classed as up or down, stamped with the
 * local time, appended to the log list and redisplayed, then passed to showNotification. The last
 * online and offline times are shared state: a notification is only posted once the opposite state
 * has been seen. onDestroy unregisters the receiver and cancels the notification.
 */
package com.evrabex.net.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;

public class NetworkMonitor extends Activity
{
	/**
	 * Each connectivity broadcast appends one line here, and the shown code never removes entries.
	 */
	private ArrayList<String> logEntries = new ArrayList<String>();
	private ListView listView;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Both times stay null until the first up or down event, and showNotification reads the
	 * opposite one to decide whether to notify.
	 */
	private String lastOnlineTime;
	private String lastOfflineTime;
	/**
	 * Assigned only inside showNotification, so it is still null in onDestroy if no broadcast ever
	 * arrived.
	 */
	private NotificationManager notificationManager;
	/**
	 * A single id means each notify replaces the previous status notification, and one cancel
	 * removes it.
	 */
	private static final int NOTIFICATION_ID = 1;
	private AlertDialog.Builder builder;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		listView = findViewById(R.id.ListView);

		// Built once here; onKeyDown creates and shows a new dialog from it on every Back press.
		builder = new AlertDialog.Builder(this);
		builder.setMessage("Leave Network Monitor running in the background by just clicking the home button on your phone (Click NO). Click Yes to close. Are you sure you want to exit?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								try
								{
									NetworkMonitor.this.finish();
								}
								catch(Exception e) { }
							}
						}).setNegativeButton("No",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
		installListener();
	}

	@Override
	protected void onDestroy()
	{
		// Unregistering before super.onDestroy stops broadcasts reaching a dying activity; the
		// null check skips a receiver that was never created.
		if (broadcastReceiver != null)
		{
			unregisterReceiver(broadcastReceiver);
		}
		super.onDestroy();
		if (notificationManager != null)
		{
			// Any status notification is removed.
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back opens the confirmation dialog and returns true to consume the key, so the activity
	    // is not finished directly; other keys get default handling.
	    if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	AlertDialog alert = builder.create();
			alert.show();
			return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	private void installListener()
	{
		// The guard keeps a second call from registering a second receiver.
		if (broadcastReceiver == null)
		{
			broadcastReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					Bundle extras = intent.getExtras();
					NetworkInfo netInfo = extras
							.getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
					int type = netInfo.getType();
					NetworkInfo.State state = netInfo.getState();
					Log.d("InternalBroadcastReceiver", netInfo.toString()
							+ " " + state.toString() + " type - " + type);
					// Any state other than CONNECTED, such as CONNECTING or DISCONNECTED, is
					// logged as the network going down.
					if (state == NetworkInfo.State.CONNECTED)
					{
						onNetworkUp(netInfo);
					}
					else
					{
						onNetworkDown(netInfo);
					}
				}

				private void onNetworkDown(NetworkInfo info)
				{
					lastOfflineTime = new Date().toLocaleString();
					String logEntry = "NETWORK DOWN! - " + lastOfflineTime + " " + info.toString();
					logEntries.add(logEntry);
					// A fresh adapter over the same list is bound on every event so the ListView
					// shows the new entry.
					ArrayAdapter<String> logItems = new ArrayAdapter<String>(
							NetworkMonitor.this, R.layout.list_item, logEntries);
					listView.setAdapter(logItems);
					showNotification(false);
				}

				private void onNetworkUp(NetworkInfo info)
				{
					lastOnlineTime = new Date().toLocaleString();
					String logEntry = "ONLINE! - " + lastOnlineTime + " " + info.toString();
					logEntries.add(logEntry);
					ArrayAdapter<String> logItems = new ArrayAdapter<String>(
							NetworkMonitor.this, R.layout.list_item, logEntries);
					listView.setAdapter(logItems);
					showNotification(true);
				}
			};

			final IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(broadcastReceiver, intentFilter);
		}
	}

	private void showNotification(boolean isNetworkUp)
	{
		// On the first event no opposite time exists, so nothing is posted: a first CONNECTED
		// finds lastOfflineTime null, while a later DISCONNECTED finds lastOnlineTime set and
		// posts "Last ONLINE: ...".
		boolean shouldNotify = false;
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence tickerText = getText(R.string.app_name);
		Context context = getApplicationContext();
		Notification notifyDetails;
		CharSequence contentTitle;
		CharSequence contentText;

		notifyDetails = new Notification(R.drawable.caution, tickerText,
				System.currentTimeMillis());
		// Auto-cancel removes the notification when the user taps it.
		notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, NetworkMonitor.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Tapping the notification starts this activity with the network state at posting time in
		// this extra.
		intent.putExtra("NetworkStatusOnline", isNetworkUp);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		if (isNetworkUp)
		{
			if (lastOfflineTime != null)
			{
				// If last offline time set then we were offline previously and
				// so there is a valid message to display.
				contentTitle = getText(R.string.notification_on);
				contentText = "Last OFFLINE: " + lastOfflineTime;
				notifyDetails.setLatestEventInfo(context, contentTitle,
						contentText, contentIntent);
				shouldNotify = true;
			}
		}
		else
		{
			if (lastOnlineTime != null)
			{
				// If last online time set then we were online previously and
				// so there is a valid message to display.
				contentTitle = getText(R.string.notification_off);
				contentText = "Last ONLINE: " + lastOnlineTime;
				notifyDetails.setLatestEventInfo(context, contentTitle,
						contentText, contentIntent);
				shouldNotify = true;
			}
		}
		if (shouldNotify)
		{
			notificationManager.notify(NOTIFICATION_ID, notifyDetails);
		}
	}
}
