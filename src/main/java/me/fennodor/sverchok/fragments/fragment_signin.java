/*
 * Builds the sign-in form of the signin activity, with email sign-in, a lost password dialog and,
 * where the Play services status allows, a Google sign-in button. All of these are routed to
 * click_button. Email sign-in requires a bound service and hands the email, password and language
 * to the API server.
 */
package me.fennodor.sverchok.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Locale;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.activitys.signin;
import me.fennodor.sverchok.classes.class_dialog_fragment;
import me.fennodor.sverchok.classes.class_parameters;

public class fragment_signin extends Fragment {

	private signin activity;
	private AQuery query = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = ((signin) getActivity());

		View view = inflater.inflate(R.layout.fragment_signin, container, false);
		query = new AQuery(getActivity(), view);

		query.id(R.id.button_signin).clicked(this, "click_button");
		query.id(R.id.button_lost_password).clicked(this, "click_button");
		
		int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		// The Google button is wired only when the Play services status is not 1, 3 or 11. For
		// those three codes, the button and the "or" label are made invisible but keep their
		// layout space.
		if (statusCode != 1 
				&& statusCode != 3 
				&& statusCode != 11) {
			
			query.id(R.id.signin_google).clicked(this, "click_button");
			
		} else {
			query.id(R.id.or).invisible();
			query.id(R.id.signin_google).invisible();
		}

		return view;
	}

	public void click_button(View view) {

		switch (view.getId()) {

		case R.id.signin_google:

			activity.show_wait_dialog();
			activity.get_auth().checkStatus();		

			break;

		case R.id.button_lost_password:

			class_dialog_fragment
					.newInstance(7,
							getString(R.string.lost_password),
							getString(R.string.user_email_name), 0, 0).show(activity.get_fm(), "restore_password");

			break;

		case R.id.button_signin:

			if (query.id(R.id.email).getText().length() > 5
					&& query.id(R.id.password).getText().length() > 5) {

				if (activity.get_bound()) {
					
					activity.show_wait_dialog();

					// accountName is stored before the request is sent, so it holds the typed
					// email whatever the sign-in result.
					class_parameters.accountName = query.id(R.id.email)
							.getText().toString();
							
					// The third argument is the language code of the default locale, such as en.
					activity.get_myService().get_api_server().
							signin( query.id(R.id.email).getText().toString(), 
									query.id(R.id.password).getText().toString(),
									Locale.getDefault().getLanguage());
					
				}

			} else
				class_dialog_fragment
						.newInstance(
								0,
								getString(R.string.signin),
								getString(R.string.error_lenth_email_password),
								class_parameters.time_dialog_close_shot, 0)
						.show(activity.get_fm(), "error_lenth_email_password");

			break;

		}

	}
}
