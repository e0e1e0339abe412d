/*
 * Builds the faq menu page. It shows the app version and wires four buttons to faq_click, which
 * moves the faq activity's pager to the matching page.
 */
package me.fennodor.sverchok.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.activitys.faq;

public class fragment_faq_main extends Fragment {

	private faq activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_faq, container, false);
		AQuery query = new AQuery(getActivity(), view);
		activity = (faq) getActivity();

		// If the package lookup throws, the exception is ignored and the version label keeps its
		// layout text.
		try {
			query.id(R.id.version).text(activity.getResources().getString(R.string.faq_versoin) 
					+ activity.getPackageManager().getPackageInfo
					(activity.getBaseContext().getPackageName(), 0).versionName);
		} catch (Exception e) {}
		
		query.id(R.id.faq_about).clicked(this, "faq_click");
		query.id(R.id.faq_gai).clicked(this, "faq_click");
		query.id(R.id.faq_evacuation).clicked(this, "faq_click");
		query.id(R.id.faq_camera).clicked(this, "faq_click");

		return view;
	}

	public void faq_click(View view) {
		// Each button maps to a fixed pager index: about 1, gai 2, evacuation 3, camera 4. Any
		// other id leaves the page unchanged.
		switch (view.getId()) {
		case R.id.faq_about:
			activity.pager.setCurrentItem(1);
			break;
		case R.id.faq_gai:
			activity.pager.setCurrentItem(2);
			break;
		case R.id.faq_evacuation:
			activity.pager.setCurrentItem(3);
			break;
		case R.id.faq_camera:
			activity.pager.setCurrentItem(4);
			break;

		default:
			break;
		}
	}

}
