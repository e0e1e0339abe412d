/*
 * Builds the options menu of the main activity. Five buttons share opt_click, which opens the
 * notifications, settings, account or sign-in, and faq activities, or asks the main activity to
 * close the app. refrash updates the message button from the nav object's notification count. Both
 * methods catch any exception and pass it to send_bug_report instead of letting it propagate.
 */
package me.fennodor.sverchok.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.androidquery.AQuery;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.activitys.account;
import me.fennodor.sverchok.activitys.faq;
import me.fennodor.sverchok.activitys.main;
import me.fennodor.sverchok.activitys.notifications;
import me.fennodor.sverchok.activitys.settings;
import me.fennodor.sverchok.activitys.signin;
import me.fennodor.sverchok.classes.class_parameters;

public class fragment_option extends Fragment {

	private main activity;
	private AQuery query = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = ((main) getActivity());
		View view = inflater.inflate(R.layout.fragment_option, container, false);
		query = new AQuery(activity, view);

		query.id(R.id.button_message).clicked(this, "opt_click");
		query.id(R.id.button_settings).clicked(this, "opt_click");
		query.id(R.id.button_accaunt).clicked(this, "opt_click");
		query.id(R.id.button_about).clicked(this, "opt_click");
		query.id(R.id.button_exit).clicked(this, "opt_click");

		return view;
	}

	public void refrash() {
		try {

			int count = activity.get_nav().get_notification_count();
			// The button for the icon is looked up in the activity's views, while the label is set
			// through this fragment's AQuery.
			Button button = ((Button) activity.findViewById(R.id.button_message));
			

			// A positive count swaps in the message_on icon and appends the count, so 3 gives the
			// message string followed by " (3)". Zero or less restores the plain icon and label.
			if (count > 0) {
				
				button.setCompoundDrawablesWithIntrinsicBounds(getActivity()
						.getResources().getDrawable(R.drawable.message_on), null, null, null);

				query.id(R.id.button_message).text(
						activity.getString(R.string.message) + " (" + count
								+ ")");
			} else {
				
				button.setCompoundDrawablesWithIntrinsicBounds(getActivity()
						.getResources().getDrawable(R.drawable.message), null, null, null);
				
				query.id(R.id.button_message).text(
						activity.getString(R.string.message));

			}

		} catch (Exception e) {
			activity.get_fn().send_bug_report(e);
		}
	}

	public void opt_click(View view) {
		
		try {

			switch (view.getId()) {
			case R.id.button_message:

				startActivity(new Intent(activity, notifications.class));

				break;
			case R.id.button_settings:

				startActivity(new Intent(activity, settings.class));

				break;
			case R.id.button_accaunt:

				// The account button opens the account screen for an authenticated user and the
				// sign-in screen otherwise.
				if (class_parameters.is_authenticated)
					startActivity(new Intent(activity, account.class));
				else
					startActivity(new Intent(activity, signin.class));

				break;
			case R.id.button_about:

				startActivity(new Intent(activity, faq.class));

				break;

			case R.id.button_exit:

				activity.close_app();

				break;
			}

		} catch (Exception e) {
			activity.get_fn().send_bug_report(e);
		}

	}
}
