/*
 * Binds cursor rows into list items inflated from the layout given at construction. The base
 * adapter copies the mapped columns first, then the text1 view is colored by the row's status
 * column: blue when it is 0, white for any other value.
 */
package me.fennodor.sverchok.classes;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.fennodor.sverchok.R;

@SuppressWarnings("SpellCheckingInspection")
public class class_Custom_Adapter extends SimpleCursorAdapter {
	
    /**
     * Kept so that newView can inflate this layout itself instead of going through the base class.
     */
    private final int layoutResId;

    public class_Custom_Adapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        layoutResId = layout;
    }

    @Override
    public void bindView( View view, Context context, Cursor cursor ) {
        super.bindView(view, context, cursor);    
        TextView textview = (TextView) view.findViewById (R.id.text1);
        // The cursor must carry a column named status. Every non-zero value, not only 1, gives
        // white text.
        if (cursor.getInt(cursor.getColumnIndex("status"))==0) {
            textview.setTextColor(view.getResources().getColor (R.color.blue));
        } else {
            textview.setTextColor(view.getResources().getColor (R.color.white));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false, so the list, not this call, decides when the row joins the
        // parent.
        return inflater.inflate(layoutResId, parent, false);
    }
}
