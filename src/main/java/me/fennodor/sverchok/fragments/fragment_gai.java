/*
 * Builds the gai screen, where seven distance buttons all call dist_click. While the service is
 * bound, dist_click sends an ambuscade report with a distance of 200, 100, 50 or 0, or the
 * negative of 200, 100 or 50. After a click, a bound and authenticated user also sees the car
 * image blink for three seconds as feedback.
 */
package me.fennodor.sverchok.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.activitys.main;
import me.fennodor.sverchok.classes.class_parameters;

public class fragment_gai extends Fragment {

	private main activity;
	private AQuery query = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = ((main) getActivity());

		View view = inflater.inflate(R.layout.fragment_gai, container, false);
		query = new AQuery(getActivity(), view);

		query.id(R.id.button_200).clicked(this, "dist_click");
		query.id(R.id.button_200_).clicked(this, "dist_click");
		query.id(R.id.button_100).clicked(this, "dist_click");
		query.id(R.id.button_100_).clicked(this, "dist_click");
		query.id(R.id.button_50).clicked(this, "dist_click");
		query.id(R.id.button_50_).clicked(this, "dist_click");
		query.id(R.id.button_now).clicked(this, "dist_click");

		return view;
	}

	public void dist_click(View view) {

		switch (view.getId()) {
		case R.id.button_200:
			if (activity.get_bound())
				activity.get_myService().get_api_server().set_ambuscade(200, null);
			break;
		case R.id.button_100:
			if (activity.get_bound())
				activity.get_myService().get_api_server().set_ambuscade(100, null);
			break;
		case R.id.button_50:
			if (activity.get_bound())
				activity.get_myService().get_api_server().set_ambuscade(50, null);
			break;
		case R.id.button_now:
			if (activity.get_bound())
				activity.get_myService().get_api_server().set_ambuscade(0, null);
			break;
		// button_50_, button_100_ and button_200_ send the negative of their distance.
		case R.id.button_50_:
			if (activity.get_bound())
				activity.get_myService().get_api_server().set_ambuscade(-50, null);
			break;
		case R.id.button_100_:
			if (activity.get_bound())
				activity.get_myService().get_api_server().set_ambuscade(-100, null);
			break;
		case R.id.button_200_:
			if (activity.get_bound())
				activity.get_myService().get_api_server().set_ambuscade(-200, null);
			break;

		}
		
		// The blink runs after every click on this screen, including ids matched by no case, but
		// only when bound and authenticated.
		if (activity.get_bound())
			if (class_parameters.is_authenticated) {
				
				// Ticks arrive every 200 ms over 3000 ms, about 15 of them. Ticks 0 to 3 toggle
				// the image (light, plain, light, plain), ticks 4 to 9 hold it, ticks 10 to 13
				// toggle again and ticks from 14 on hold, giving two short bursts.
				CountDownTimer timer = new CountDownTimer(3000, 200) {

					int tickCount = 0;
					boolean blinking = false;
					
					@Override
					public void onTick(long millisUntilFinished) {

						if (tickCount >= 4 && tickCount <= 9
								|| tickCount >= 14 && tickCount <= 19) {
						} else {
							if (blinking) {
								blinking = false;
								query.id(R.id.car_img).image(R.drawable.car);
							} else {
								blinking = true;
								query.id(R.id.car_img).image(R.drawable.car_light);
							}
						}
						tickCount ++;
					}

					@Override
					public void onFinish() {
						// Ends on the plain car image whatever frame the last tick left.
						query.id(R.id.car_img).image(R.drawable.car);
					}
				};
				
				timer.start();
			}
	}
}
