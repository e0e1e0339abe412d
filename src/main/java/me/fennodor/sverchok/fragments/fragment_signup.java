/*
 * Signup screen that checks the typed email and passwords and then asks the host activity's bound
 * service to register the account. On success it stores the email as the account name, sends the
 * request and shows a wait dialog. Otherwise it shows a short dialog explaining the problem.
 */
package me.fennodor.sverchok.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import java.util.Locale;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.activitys.signin;
import me.fennodor.sverchok.classes.class_dialog_fragment;
import me.fennodor.sverchok.classes.class_parameters;

public class fragment_signup extends Fragment {
    private AQuery query = null;
    private signin parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a signin, or this cast throws when the view is created.
        parent = (signin) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_signup, container, false);

        query = new AQuery(getActivity(), rootView);
        // AQuery finds click_button by name through reflection, so it must stay public, keep its
        // name and take a single View.
        query.id(R.id.button_signup).clicked(this, "click_button");

        return rootView;
    }

    public void click_button(View v) {
        switch (v.getId()) {
            case R.id.button_signup: {
                if (query.id(R.id.password).getText().toString().equals(query.id(R.id.password2).getText().toString())) {
                    if (query.id(R.id.email).getText().length() > 5
                            && query.id(R.id.password).getText().length() > 5) {
                        // If the activity has no bound service, the click does nothing and shows
                        // no dialog.
                        if (parent.get_bound()) {
                            // The account name is stored before the request is sent.
                            class_parameters.accountName = query.id(R.id.email).getText().toString();
                            parent.get_myService().get_api_server().signup(query.id(R.id.email).getText().toString(), query.id(R.id.password).getText().toString(), Locale.getDefault().getLanguage());
                            parent.show_wait_dialog();
                        }
                    } else {
                        class_dialog_fragment.newInstance(0, getString(R.string.signup), getString(R.string.error_lenth_email_password), class_parameters.time_dialog_close_shot, 0).show(parent.get_fm(), "error_lenth_email_password");
                    }
                } else {
                    class_dialog_fragment.newInstance(0, getString(R.string.signup), getString(R.string.error_password_missing), class_parameters.time_dialog_close_shot, 0).show(parent.get_fm(), "error_lenth_email_password");
                }
            }
        }
    }
}
