/*
 * Lists the stored notifications from the local SQLite database and opens one in notification_item
 * when its row is tapped. onCreate opens the database, queries it into a cursor, binds that cursor
 * to the list and registers a receiver for the app's "_answer" broadcasts. When a broadcast
 * reports changed notifications, reloadNotifications queries again through the same open database
 * and hands the adapter the new cursor. The database, cursor, helper and receiver all live until
 * onDestroy releases them.
 */
package me.fennodor.sverchok.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.classes.class_Custom_Adapter;
import me.fennodor.sverchok.classes.class_brodcast_constant;
import me.fennodor.sverchok.classes.class_functions;
import me.fennodor.sverchok.classes.class_sqlite;
import me.fennodor.sverchok.classes.class_sqlite_query;

public class notifications extends ActionBarActivity
{
	/**
	 * Always holds the latest query result; reloadNotifications replaces it, so onDestroy closes
	 * whichever cursor the list currently shows.
	 */
	private Cursor cursor;
	private final class_functions functions = new class_functions();
	private final class_sqlite_query query = new class_sqlite_query();
	private class_Custom_Adapter adapter = null;
	private class_sqlite sqlite = null;
	private SQLiteDatabase database = null;
	private BroadcastReceiver answerReceiver;

	//служебные методы
	class_functions getFunctions()
	{
		return functions;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			if (pref.getBoolean("analytics", true))
			{
				Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
				Tracker mTracker = ((AnalyticsSampleApp) getApplication()).getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
				mTracker.setScreenName("notifications");
				mTracker.send(new HitBuilders.AppViewBuilder().build());
			}

			setContentView(R.layout.notifications);
			getFunctions().appendLog("notifications onCreate");

			AQuery aq = new AQuery(this);

			aq.id(R.id.button_close).clicked(this, "bt_click");

			sqlite = new class_sqlite(this);
			// Kept open for the activity's whole life so each reload can query it again without
			// reopening.
			database = sqlite.openDataBase();

			cursor = query.get_notifications(database, true);

			ListView lst = (ListView) findViewById(R.id.list);
			// Column "title" fills text1 and "date" fills text2 of each list_item row, matched by
			// position in the two arrays, so both arrays must keep the same length and order.
			adapter = new class_Custom_Adapter(this, R.layout.list_item, cursor, new String[]{"title", "date"}, new int[]{R.id.text1, R.id.text2}, 1);

			lst.setAdapter(adapter);
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> list, View view, int position, long id)
				{
					Intent intent = new Intent(notifications.this, notification_item.class);

					// The extra is the row id the adapter reports for the tapped item, passed as a
					// long, so the receiving screen has to read it as a long.
					intent.putExtra("id", id);
					startActivity(intent);
				}
			});

			answerReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					if (action != null && action.equals(getApplicationContext().getPackageName() + "_answer"))
					{
						// A broadcast with no type falls back to 1; only change_notification
						// triggers a reload, and every other type is ignored here.
						int ans = intent.getIntExtra("type", 1);
						switch (ans)
						{
							case class_brodcast_constant.change_notification:  //новые нотификации
								reloadNotifications();
								break;
						}
					}
				}
			};

			IntentFilter filter = new IntentFilter(getApplicationContext().getPackageName() + "_answer");
			// Only senders holding this package's ANSWER permission can reach the receiver; it
			// stays registered until onDestroy.
			registerReceiver(answerReceiver, filter, getPackageName() + ".permission.ANSWER", null);
		} catch (Exception e)
		{
			// Any setup failure sends a bug report and closes the screen rather than leaving it
			// half built.
			getFunctions().send_bug_report(e);
			finish();
		}
	}

	void reloadNotifications()
	{
		// Runs on the main thread from the receiver, reusing the database opened in onCreate with
		// the same query flag as the first load.
		cursor = query.get_notifications(database, true);
		adapter.changeCursor(cursor);
	}

	public void bt_click(View src)
	{
		switch (src.getId())
		{
			case R.id.button_close:
				finish();
				break;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		getFunctions().appendLog("notifications onStart");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		getFunctions().appendLog("notifications onStop");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// onCreate finishes at its first failure, which can come before any of these is set
		if (answerReceiver != null)
			unregisterReceiver(answerReceiver);

		if (cursor != null)
			cursor.close();
		if (database != null)
			database.close();
		if (sqlite != null)
			sqlite.close();
		getFunctions().appendLog("notifications onDestroy");
	}
}
