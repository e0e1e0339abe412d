/*
 * Shows the evacuation help text from a string resource, rendered as HTML in the shared faq_text
 * layout.
 */
package me.fennodor.sverchok.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.fennodor.sverchok.R;

public class fragment_faq_evacuation extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.faq_text, container, false);

		TextView tv1 = (TextView) view.findViewById(R.id.text1);
		Spanned sp1 = Html
				.fromHtml(getString(R.string.faq_evacuation_text));
		// LinkMovementMethod lets taps on links in the rendered HTML open them; without it they
		// are plain styled text.
		tv1.setMovementMethod(LinkMovementMethod.getInstance());
		tv1.setText(sp1);

		return view;
	}

}
