/*
 * Shows two like counters, gai and evacuation, read from the main activity's nav object. refrash
 * builds both labels; onCreateView calls it, and it is public so other code can run it again.
 */
package me.fennodor.sverchok.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.activitys.main;

public class fragment_like extends Fragment {

	private main activity;
	private AQuery query = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = ((main) getActivity());

		View view = inflater.inflate(R.layout.fragment_like, container, false);
		query = new AQuery(getActivity(), view);
		refrash();
		
		return view;
	}
	
	public void refrash() {
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// getDimension returns pixels, and dividing by scaledDensity turns that into the scaled
		// unit textSize takes; for example, 36 px at a scaledDensity of 2 gives 18.
		float size_dp = activity.getResources().getDimension(R.dimen.text_size_big);
		float pixels = size_dp / displayMetrics.scaledDensity;
		
		// When there are new likes the label grows by 3 and appends them, so 12 total and 2 new
		// shows "12 (+2)". Otherwise only the total is shown at base size.
		if (activity.get_nav().get_like_count_gai_new() > 0) {
			
			query.id(R.id.textView3).textSize(pixels + 3)
			.text(activity.get_nav().get_like_count_gai() + " (+" + activity.get_nav().get_like_count_gai_new() + ")");
			
		} else {
			query.id(R.id.textView3).textSize(pixels).text("" + activity.get_nav().get_like_count_gai());
		}
		
		if (activity.get_nav().get_like_count_evacuation_new() > 0) {
			
			query.id(R.id.textView4).textSize(pixels + 3)
			.text(activity.get_nav().get_like_count_evacuation()
					+ " (+" + activity.get_nav().get_like_count_evacuation_new() + ")");
			
		} else {
			query.id(R.id.textView4).textSize(pixels).text("" + activity.get_nav().get_like_count_evacuation());
		}
	}
}
