/*
 * Hosts the sign-in and sign-up fragments in a two-page pager with matching tab buttons, and waits
 * for the background service to report the result. onCreate builds the pager, registers a receiver
 * for the app's "_answer" broadcasts and starts the service, while onStart and onStop bind and
 * unbind it so the fragments can reach it through get_myService and get_bound. The fragments and
 * class_auth go through the getters for the shared dialog, fragment manager and helpers.
 * Broadcasts close the wait dialog and either finish the screen on success or show an error
 * dialog. Accounts chosen in picker activities come back through onActivityResult and are handed
 * to class_auth to get a token.
 */
package me.fennodor.sverchok.activitys;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.classes.class_auth;
import me.fennodor.sverchok.classes.class_brodcast_constant;
import me.fennodor.sverchok.classes.class_dialog_fragment;
import me.fennodor.sverchok.classes.class_functions;
import me.fennodor.sverchok.classes.class_parameters;
import me.fennodor.sverchok.fragments.fragment_signin;
import me.fennodor.sverchok.fragments.fragment_signup;
import me.fennodor.sverchok.service;

public class signin extends ActionBarActivity
{
	/**
	 * Static, so it is shared by every instance of this screen; it is true only between onStart
	 * and onStop, and error dialogs are shown only while it is set.
	 */
	private static boolean started = false;
	private FragmentManager fragmentManager;
	/**
	 * The same list object is handed to FragmentTabAdapter, so its order sets the pages: 0 is
	 * sign-in and 1 is sign-up, matching tab1 and tab2.
	 */
	private final List<Fragment> fragments = new Vector<>();
	private BroadcastReceiver answerReceiver;
	private final class_functions functions = new class_functions();
	private class_dialog_fragment dialog;
	private service boundService;
	private Intent serviceIntent;
	private ServiceConnection serviceConnection;
	private class_auth auth;

	//служебные методы
	public class_dialog_fragment get_dialog()
	{
		return dialog;
	}

	public void show_wait_dialog()
	{
		// Replaces the field, so a later get_dialog or dismiss acts on this wait dialog; it is
		// shown under the tag "wait", which the receiver dismisses by.
		dialog = class_dialog_fragment.newInstance(6, "", "", class_parameters.time_dialog_close_long, 0);
		dialog.show(fragmentManager, "wait");
		// Runs the show transaction now, so the dialog is already added when a quick broadcast
		// tries to dismiss it.
		fragmentManager.executePendingTransactions();
	}

	public boolean get_bound()
	{
		return bound;
	}

	public service get_myService()
	{
		return boundService;
	}

	public class_functions get_fn()
	{
		return functions;
	}

	public class_auth get_auth()
	{
		return auth;
	}

	public FragmentManager get_fm()
	{
		return fragmentManager;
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
				mTracker.setScreenName("signin");
				mTracker.send(new HitBuilders.AppViewBuilder().build());
			}

			setContentView(R.layout.signin);
			get_fn().appendLog("signin onCreate");
			pager = (ViewPager) findViewById(R.id.pager);
			query = new AQuery(this);
			fragmentManager = getSupportFragmentManager();
			setupFragments();
			FragmentTabAdapter adapter = new FragmentTabAdapter(fragmentManager, fragments);
			pager.setAdapter(adapter);
			pager.setOnPageChangeListener(pageChangeListener);

			answerReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					if (action != null && action.equals(getApplicationContext().getPackageName() + "_answer"))
					{
						int ans = intent.getIntExtra("type", 1);
						HashMap<String, String> data;
						switch (ans)
						{
							case class_brodcast_constant.no_interner:  //соединение с сервером недоступно
								// Every handled result first removes the "wait" dialog, whichever
								// dialog the field holds at that point.
								get_fn().dismiss_dialog(get_dialog(), get_fm(), "wait");
								if (started)
								{
									dialog = class_dialog_fragment.newInstance(0, getString(R.string.error), getString(R.string.internet_no), class_parameters.time_dialog_close_shot, 0);
									dialog.show(fragmentManager, "internet_no");
								}
								break;
							case class_brodcast_constant.auth_sucsess:  //успешная регистрация
								//закрываем активность
								get_fn().dismiss_dialog(get_dialog(), get_fm(), "wait");
								finish();
								break;
							case class_brodcast_constant.error_api:  //ошибка в ответе сервера
								get_fn().dismiss_dialog(get_dialog(), get_fm(), "wait");
								if (started)
								{
									// The error text comes from the "error_text" entry of the map
									// sent as the "data" extra.
									data = (HashMap<String, String>) intent.getSerializableExtra("data");
									dialog = class_dialog_fragment.newInstance(0, getString(R.string.error), data.get("error_text"), class_parameters.time_dialog_close_long, 0);
									dialog.show(fragmentManager, "error_api");
								}
								break;
						}
					}
				}
			};
			// Used by startService here and by the bind in onStart, so it must be set before the
			// activity starts.
			serviceIntent = new Intent(this, service.class);
			IntentFilter filter = new IntentFilter(getApplicationContext().getPackageName() + "_answer");
			registerReceiver(answerReceiver, filter, getPackageName() + ".permission.ANSWER", null);

			serviceConnection = new ServiceConnection()
			{
				@Override
				public void onServiceDisconnected(ComponentName name)
				{
					get_fn().appendLog("signin onServiceDisconnected");
					bound = false;
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder binder)
				{
					get_fn().appendLog("signin onServiceConnected");

					// Only works when the service returns its MyBinder; the reference stays set
					// after disconnect, so callers check get_bound first.
					boundService = ((service.MyBinder) binder).getService();
					bound = true;
				}
			};

			// Starting the service as well as binding it keeps it running when onStop unbinds, and
			// lets onStart's bind with flags 0 connect to it.
			startService(serviceIntent);

			auth = new class_auth(this);

			query.id(R.id.tab1).clicked(this, "bt_click");
			query.id(R.id.tab2).clicked(this, "bt_click");
			query.id(R.id.button_close).clicked(this, "bt_click");
		} catch (Exception e)
		{
			get_fn().send_bug_report(e);
		}

	}

	// клики на кнопки авторизация/регистрация, закрыть
	public void bt_click(View src)
	{
		switch (src.getId())
		{
			case R.id.button_close:
				finish();
				break;
			case R.id.tab1:
				pager.setCurrentItem(0);
				break;
			case R.id.tab2:
				pager.setCurrentItem(1);
				break;
		}
	}

	private void setupFragments()
	{
		try
		{
			// Cleared first so a second call cannot add duplicate pages.
			fragments.clear();
			fragments.add(new fragment_signin());
			fragments.add(new fragment_signup());
		} catch (Exception e)
		{
			functions.send_bug_report(e);
		}
	}

	/**
	 * Marks the chosen tab: it gets the selected colour and the triangle, and the other tab gets
	 * the unselected colour and loses its triangle; positions other than 0 and 1 change nothing.
	 */
	private final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener()
	{
		@Override
		public void onPageSelected(int position)
		{
			final FrameLayout tab1_triangle = (FrameLayout) findViewById(R.id.tab1_triangle);
			final FrameLayout tab2_triangle = (FrameLayout) findViewById(R.id.tab2_triangle);
			switch (position)
			{
				case 0:
					query.id(R.id.tab1).background(R.color.blue_tab_select);
					query.id(R.id.tab2).background(R.color.blue_tab_unselect);
					tab1_triangle.setForeground(getResources().getDrawable(R.drawable.triangle));
					tab2_triangle.setForeground(null);
					break;
				case 1:
					query.id(R.id.tab1).background(R.color.blue_tab_unselect);
					query.id(R.id.tab2).background(R.color.blue_tab_select);
					tab2_triangle.setForeground(getResources().getDrawable(R.drawable.triangle));
					tab1_triangle.setForeground(null);
					break;
			}
		}
	};
	//адаптер фрагментов
	private class FragmentTabAdapter extends FragmentPagerAdapter
	{
		private final List<Fragment> fragments;

		public FragmentTabAdapter(FragmentManager fm, List<Fragment> fragments)
		{
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position)
		{
			// Returns the instances built in setupFragments rather than new ones.
			return this.fragments.get(position);
		}

		@Override
		public int getCount()
		{
			return this.fragments.size();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		started = true;

		// Flags 0 do not create the service, so this connects only because onCreate already
		// started it.
		bindService(serviceIntent, serviceConnection, 0);
		get_fn().appendLog("signin onStart");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		started = false;
		// onStart's bind stays until it is unbound, connected or not
		unbindService(serviceConnection);
		bound = false;
		get_fn().appendLog("signin onStop");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(answerReceiver);
		get_fn().appendLog("signin onDestroy");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request codes 2 and 5 both store the chosen account name globally and ask class_auth for
		// a token for it.
		if (requestCode == 2 && resultCode == RESULT_OK)
		{
			class_parameters.accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			auth.get_token(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		} else if (requestCode == 5 && resultCode == RESULT_OK)
		{
			class_parameters.accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			auth.get_token(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		} else if (requestCode == 5 && resultCode == RESULT_CANCELED)
		{
			get_fn().appendLog("AUTH User rejected authorization");

			// The authenticated flag is cleared only while the service is bound.
			if (get_bound())
			{
				class_parameters.is_authenticated = false;
			}
		}
	}

	/**
	 * Declared here but set in onCreate and read by bt_click and the page listener.
	 */
	private ViewPager pager = null;
	private AQuery query = null;
	private boolean bound = false;
}
