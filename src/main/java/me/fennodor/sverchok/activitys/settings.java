/*
 * Shows the app's on/off preferences as checkboxes and saves them back to the default
 * SharedPreferences. onCreate reads each key into its checkbox, and the ready button writes every
 * checkbox back at once and closes. The close button leaves the stored values as they were.
 */
package me.fennodor.sverchok.activitys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;

import me.fennodor.sverchok.R;

public class settings extends ActionBarActivity
{
	private AQuery query = null;
	private SharedPreferences mSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The same default preferences the other screens read, so the "analytics" value saved here
		// decides whether they start crash reporting and screen tracking the next time one is
		// created.
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		if (mSettings.getBoolean("analytics", true))
		{
			Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
			Tracker mTracker = ((AnalyticsSampleApp) getApplication()).getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
			mTracker.setScreenName("settings");
			mTracker.send(new HitBuilders.AppViewBuilder().build());
		}

		setContentView(R.layout.settings);

		query = new AQuery(this);

		// Each checkbox shows the stored value, or the default given here when the key was never
		// saved; gps_mess and screen_wake default to off, the rest to on.
		query.id(R.id.sound).checked(mSettings.getBoolean("sound", true));
		query.id(R.id.voice).checked(mSettings.getBoolean("voice", true));
		query.id(R.id.text_mess).checked(mSettings.getBoolean("text_mess", true));
		query.id(R.id.gai_mess).checked(mSettings.getBoolean("gai_mess", true));
		query.id(R.id.camera_mess).checked(mSettings.getBoolean("camera_mess", true));
		query.id(R.id.gps_mess).checked(mSettings.getBoolean("gps_mess", false));
		query.id(R.id.screen_wake).checked(mSettings.getBoolean("screen_wake", false));
		// The view id is spelled analitic, but it is tied to the "analytics" key both here and
		// when saving.
		query.id(R.id.analitic).checked(mSettings.getBoolean("analytics", true));

		query.id(R.id.button_ready).clicked(this, "bt_click");
		query.id(R.id.button_close).clicked(this, "bt_click");

	}

	public void bt_click(View src)
	{
		switch (src.getId())
		{
			case R.id.button_ready:
				SharedPreferences.Editor ed = mSettings.edit();

				ed.putBoolean("sound", query.id(R.id.sound).getCheckBox().isChecked());
				ed.putBoolean("voice", query.id(R.id.voice).getCheckBox().isChecked());
				ed.putBoolean("text_mess", query.id(R.id.text_mess).getCheckBox().isChecked());
				ed.putBoolean("gai_mess", query.id(R.id.gai_mess).getCheckBox().isChecked());
				ed.putBoolean("camera_mess", query.id(R.id.camera_mess).getCheckBox().isChecked());
				ed.putBoolean("gps_mess", query.id(R.id.gps_mess).getCheckBox().isChecked());
				ed.putBoolean("screen_wake", query.id(R.id.screen_wake).getCheckBox().isChecked());
				ed.putBoolean("analytics", query.id(R.id.analitic).getCheckBox().isChecked());
				// apply stores all eight values as one batch and writes to disk in the background,
				// so the finish that follows does not wait for the write.
				ed.apply();
				finish();
				break;
			// Any checkbox changes are dropped because nothing is written on this path.
			case R.id.button_close:
				finish();
				break;
		}
	}
}
