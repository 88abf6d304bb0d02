/*
 * Robolectric tests that drive the NetworkMonitor activity with fake Wi-Fi connectivity broadcasts
 * and check its log list, status notification and exit dialog. Before each test, setUp starts a
 * fresh activity from the package's launch intent and keeps its ListView and the notification
 * manager's shadow. send posts a broadcast carrying a synthetic NetworkInfo and then runs the main
 * looper, so the receiver has acted before any assertion. row and title read results back from the
 * adapter and from notification id 1.
 */
package com.evrabex.net.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest
{
	private Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared template action: send copies it, so extras never build up on it, and the receiver
	 * counts in the launcher and destroy tests match against this bare action.
	 */
	private Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
	private Intent launch;
	private ActivityController<NetworkMonitor> controller;
	private ListView list;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp()
	{
		launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(NetworkMonitor.class, launch).setup();
		list = controller.get().findViewById(R.id.ListView);
		notifications = shadowOf(app.getSystemService(NotificationManager.class));
	}

	private void send(NetworkInfo.State state)
	{
		// Only the State argument varies: type is always Wi-Fi, subtype 0 and available true, so
		// each test's outcome depends on the State alone.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
		app.sendBroadcast(new Intent(connectivity).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		// Without idling, the queued broadcast would not yet have reached the receiver when the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String row(int position)
	{
		// Passing a null convertView makes the adapter build a new row each time; the cast expects
		// every row to be a TextView.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	private String title()
	{
		// Every status notification is read from id 1, so a newer one replaces the older and the
		// count stays at 1, as the second half of notifiesOnAChangeOfStatus shows.
		return shadowOf(notifications.getNotification(1)).getContentTitle().toString();
	}

	@Test
	public void opensFromTheLauncher()
	{
		assertEquals(NetworkMonitor.class.getName(), launch.getComponent().getClassName());
		assertEquals(app.getString(R.string.app_name), controller.get().getTitle().toString());
		assertEquals(1, shadowOf(app).getReceiversForIntent(connectivity).size());
	}

	@Test
	public void logsEachChangeOldestFirst()
	{
		send(NetworkInfo.State.CONNECTED);
		send(NetworkInfo.State.DISCONNECTED);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(row(0).startsWith("ONLINE! - "));
		assertTrue(row(1).startsWith("NETWORK DOWN! - "));
	}

	@Test
	public void notifiesOnAChangeOfStatus()
	{
		send(NetworkInfo.State.CONNECTED);
		// The first event only sets the baseline; a notification appears only once the status
		// changes.
		assertEquals(0, notifications.size());
		send(NetworkInfo.State.DISCONNECTED);
		Notification down = notifications.getNotification(1);
		assertEquals(app.getString(R.string.notification_off), title());
		assertTrue(shadowOf(down).getContentText().toString().startsWith("Last ONLINE: "));
		assertEquals(R.drawable.caution, down.icon);
		assertEquals(app.getString(R.string.app_name), down.tickerText.toString());
		assertTrue((down.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent tap = shadowOf(down.contentIntent).getSavedIntent();
		assertEquals(NetworkMonitor.class.getName(), tap.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertTrue(tap.hasCategory(Intent.CATEGORY_DEFAULT) && tap.hasExtra("NetworkStatusOnline"));
		assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		send(NetworkInfo.State.CONNECTED);
		assertEquals(1, notifications.size());
		assertEquals(app.getString(R.string.notification_on), title());
		assertTrue(shadowOf(notifications.getNotification(1)).getContentText().toString().startsWith("Last OFFLINE: "));
	}

	@Test
	public void firstEventNotifiesNothingAndConnectingCountsAsDown()
	{
		// CONNECTING is logged as down, and a later CONNECTED to CONNECTING change raises the
		// offline notification.
		send(NetworkInfo.State.CONNECTING);
		assertEquals(0, notifications.size());
		assertTrue(row(0).startsWith("NETWORK DOWN! - "));
		send(NetworkInfo.State.CONNECTED);
		send(NetworkInfo.State.CONNECTING);
		assertEquals(app.getString(R.string.notification_off), title());
	}

	private void pressBackAndClick(int button)
	{
		// A full press sends both the down and the up event, as a real key would.
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing() && !shadowOf(dialog).isCancelable());
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Are you sure you want to exit?"));
		dialog.getButton(button).performClick();
		// Idling lets the click's dismissal run before the dialog's state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void confirmsBeforeExit()
	{
		pressBackAndClick(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(controller.get().isFinishing());
		// A logged event after the negative choice shows the receiver is still active.
		send(NetworkInfo.State.CONNECTED);
		assertEquals(1, list.getAdapter().getCount());
		pressBackAndClick(DialogInterface.BUTTON_POSITIVE);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void cleansUpOnDestroy()
	{
		send(NetworkInfo.State.CONNECTED);
		send(NetworkInfo.State.DISCONNECTED);
		assertEquals(1, notifications.size());
		// Taking the lifecycle all the way to destroy must cancel the notification and unregister
		// the receiver.
		controller.pause().stop().destroy();
		assertEquals(0, notifications.size());
		assertEquals(0, shadowOf(app).getReceiversForIntent(connectivity).size());
	}
}
