/*
 * Drives the evacuation screen, whose state lives in the main activity's nav object. There are two
 * flags: a location flag, which the set_location button sets or clears, and a watch flag, which
 * the watch checkbox mirrors. onCreateView copies both flags into the views, and evac_bt handles
 * the three clickable views. Changing the location also forces the checkbox to match and calls
 * updateWatch. updateWatch stores the checkbox state, swaps the evacuation icon in the main
 * activity and may request evacuation points.
 */
package me.fennodor.sverchok.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.activitys.main;
import me.fennodor.sverchok.classes.class_api_server_constant;
import me.fennodor.sverchok.classes.class_dialog_fragment;
import me.fennodor.sverchok.classes.class_parameters;

public class fragment_evacuation extends Fragment {

	private main activity;
	private AQuery query = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_evacuation, container, false);
		activity= ((main) getActivity());
		query = new AQuery(activity, view);

		if (activity.get_nav().get_evacuation_mess()) {
			query.id(R.id.watch).checked(true);
		}
		else
			query.id(R.id.watch).checked(false);
		
		// The button's background and caption show the action the next click takes: set when no
		// location is stored, delete when one is.
		if (!activity.get_nav().get_evacuation_loc()) {
			
			query.id(R.id.set_location).background(R.drawable.bt_evac_off);
			query.id(R.id.text_set_loc).text(R.string.evacuate_set_location);
			
		} else {
			query.id(R.id.set_location).background(R.drawable.bt_evac_on);
			query.id(R.id.text_set_loc).text(R.string.evacuate_delete_location);
		}

		
		query.id(R.id.send).clicked(this, "evac_bt");
		query.id(R.id.watch).clicked(this, "evac_bt");
		query.id(R.id.set_location).clicked(this, "evac_bt");

		return view;
		
	}
	
	public void evac_bt(View view) {
		
		switch (view.getId()) {
		case R.id.watch:
			
			updateWatch();
			
			break;
		case R.id.set_location:
			
			if (activity.get_nav().get_evacuation_loc()) {
				
				if (activity.get_bound()) {
					
					activity.get_nav().set_evacuation_loc(false);
					
					query.id(R.id.set_location).background(R.drawable.bt_evac_off);
					query.id(R.id.text_set_loc).text(R.string.evacuate_set_location);
					
					class_dialog_fragment.newInstance(0,
							getString(R.string.thank_title),
							getString(R.string.set_evacuation_off),
							class_parameters.time_dialog_close_shot, 0)
							.show(activity.get_fm(), "evacuation");
					
					// The checkbox is changed first because updateWatch reads it, so clearing the
					// location also turns watching off.
					query.id(R.id.watch).checked(false);
					updateWatch();
				}

				
				
			} else {

				if (activity.get_bound()) {

					Intent answer = new Intent(activity.getPackageName()
							+ "_answer");
					// actual_accuracy decides whether the current fix is usable; when it returns
					// false the handler returns before any flag or view changes.
					if (!activity.get_fn().actual_accuracy(answer, activity,
							true))
						return;
					
					activity.get_nav().set_evacuation_loc(true);
					
					query.id(R.id.set_location).background(R.drawable.bt_evac_on);
					query.id(R.id.text_set_loc).text(R.string.evacuate_delete_location);
					
					class_dialog_fragment.newInstance(0,
							getString(R.string.thank_title),
							getString(R.string.set_evacuation_on),
							class_parameters.time_dialog_close_shot, 0)
							.show(activity.get_fm(), "evacuation");
					
					query.id(R.id.watch).checked(true);
					updateWatch();
				}
				
			}
			
			break;
		case R.id.send:
			
			// Sends an evacuation report with a null argument; no local state changes.
			if (activity.get_bound())
				activity.get_myService().get_api_server()
						.set_evacuation(null);

			break;

		default:
			break;
		}	
		
		
	}

	private void updateWatch() {
		if (!query.id(R.id.watch).isChecked()) {
			
			activity.get_nav().set_evacuation_mess(false);
			activity.get_aq().id(R.id.evacuation).image(R.drawable.evacuation_on);
			
		} else {
			
			activity.get_nav().set_evacuation_mess(true);
			activity.get_aq().id(R.id.evacuation).image(R.drawable.evacuation_on_enable);

			// Points are fetched only when class_parameters.evacuation_loc is true, around
			// class_parameters.location_evacuation, using the service's own database and query
			// objects rather than the activity's.
			if (class_parameters.evacuation_loc && activity.get_bound())
				activity.get_fn().get_points_from_server(activity.get_myService()
						.get_api_server(), activity.get_myService().get_database(), activity.get_myService().get_query(),
						class_parameters.location_evacuation, class_api_server_constant.api_type_evacuation_int);
			
		}
	}
	
}
