/*
 * Builds the camera screen, with three buttons that share camera_click and two checkboxes that
 * share camera_check, each bound to its handler by method name through AQuery. The buttons act
 * only while the main activity reports a bound service. They turn the camera on or off through the
 * service's API server object, or request camera points from the server. The checkboxes start from
 * shared preferences and write their state back on every click.
 */
package me.fennodor.sverchok.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.activitys.main;
import me.fennodor.sverchok.classes.class_api_server_constant;

public class fragment_camera extends Fragment {

	private main activity;
	private AQuery query = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		activity= ((main) getActivity());
		View view = inflater.inflate(R.layout.fragment_camera, container, false);
		// The AQuery is rooted at the inflated view, so the id lookups in the handlers search this
		// layout.
		query = new AQuery(activity, view);
		
		query.id(R.id.button_update).clicked(this, "camera_click");
		query.id(R.id.camera_yes).clicked(this, "camera_click");
		query.id(R.id.camera_not).clicked(this, "camera_click");
		// These defaults apply when a key was never saved: big speed starts off and auto load
		// starts on.
		query.id(R.id.camera_big_speed).checked(activity.get_pref().getBoolean("camera_big_speed",false));
		query.id(R.id.camera_auto_load).checked(activity.get_pref().getBoolean("camera_auto_load",true));
		query.id(R.id.camera_big_speed).clicked(this, "camera_check");
		query.id(R.id.camera_auto_load).clicked(this, "camera_check");
		
		return view;
	}
	
	public void camera_click(View view){
		
		switch (view.getId()) {
		case R.id.camera_yes:
			if (activity.get_bound())
				activity.get_myService()
				.get_api_server().set_camera_on();
			break;
		case R.id.camera_not:
			if (activity.get_bound())
				activity.get_myService()
				.get_api_server().set_canmera_off();
			break;
		case R.id.button_update:
			if (activity.get_bound()) {
				// A fixed location at latitude 0, longitude 0 is passed as the reference point for
				// the camera point request.
				Location first = new Location("sverchok");
				first.setLatitude(0);
				first.setLongitude(0);
				activity.get_fn().get_points_from_server(activity.get_myService()
				.get_api_server(), activity.get_database(), activity.get_query(),
				first, class_api_server_constant.api_type_camera_int);
			}
			break;

		default:
			break;
		}	
		
		
	}
	
	public void camera_check(View view){
		// The settings flag is set true before the preference write and back to false after it,
		// bracketing the change.
		activity.set_save_settings(true);
		switch (view.getId()) {
		case R.id.camera_big_speed:

			activity.get_pref().edit().putBoolean("camera_big_speed", query.id(R.id.camera_big_speed).isChecked()).apply();
			
			break;
		case R.id.camera_auto_load:

			activity.get_pref().edit().putBoolean("camera_auto_load", query.id(R.id.camera_auto_load).isChecked()).apply();
			
			break;


		default:
			break;
		}
		activity.set_save_settings(false);
	}

	
	

}
