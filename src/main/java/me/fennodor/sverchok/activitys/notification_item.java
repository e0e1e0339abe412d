/*
 * Shows one stored notification as HTML with tappable links and marks it as read. onCreate finds
 * the row by the "id" extra through class_sqlite_query. On the first view it sets the row's status
 * from 0 to 1 and broadcasts change_notification on the package's "_answer" action, which makes
 * main refresh its notification badge. The close button finishes the activity, and onDestroy
 * closes the cursor, database and helper opened in onCreate.
 */
package me.fennodor.sverchok.activitys;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.classes.class_brodcast_constant;
import me.fennodor.sverchok.classes.class_functions;
import me.fennodor.sverchok.classes.class_sqlite;
import me.fennodor.sverchok.classes.class_sqlite_query;

public class notification_item extends ActionBarActivity {
    final private class_functions functions = new class_functions();
    final private class_sqlite_query query = new class_sqlite_query();
    class_functions getFunctions() {
        return functions;
    }
    private Cursor cursor;
    private class_sqlite sqlite = null;
    private SQLiteDatabase database = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Crash reporting and tracking run only when the "analytics" preference is on, and it
            // defaults to on.
            if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("analytics",true)) {
                Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
                Tracker t = ((AnalyticsSampleApp) getApplication()).getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
                t.setScreenName("notification_item");
                t.send(new HitBuilders.AppViewBuilder().build());
            }
            setContentView(R.layout.text_html);
            Intent intent = getIntent();
            // When the extra is missing, the id is 0.
            Long id = intent.getLongExtra("id", 0);
            getFunctions().appendLog("notification_item onCreate");
            // AQuery calls the public method named "bt_click" when the close button is tapped.
            new AQuery(this).id(R.id.button_close).clicked(this, "bt_click");
            sqlite = new class_sqlite(this);
            database = sqlite.openDataBase();
            TextView tv = (TextView) findViewById(R.id.text1);
            cursor = query.get_notification_item(database, id);
            // With no matching row the text is blank, and nothing is updated or broadcast.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Spanned html = Html.fromHtml(cursor.getString(cursor.getColumnIndex("text")));
                // Without a movement method, links in the HTML would show but not respond to taps.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(html);
                // Only unread rows (status 0) are updated and announced, so opening the same
                // notification again sends no second broadcast.
                if(cursor.getInt(cursor.getColumnIndex("status"))==0) {
                    ContentValues setValues = new ContentValues();
                    setValues.put("status", 1);
                    // The row is matched by _id with the id passed as a string argument.
                    database.update("notifications", setValues, "_id = ?", new String[]{id.toString()});
                    Intent broadcast = new Intent(getPackageName() + "_answer");
                    broadcast.putExtra("type", class_brodcast_constant.change_notification);
                    // The extra is an empty string because main's change_notification branch does
                    // not read "data".
                    broadcast.putExtra("data", "");
                    sendBroadcast(broadcast);
                }
            } else {
                tv.setText("");
            }
        } catch (Exception e) {
            getFunctions().send_bug_report(e);
            finish();
        }
    }

    public void bt_click(View view) {
        switch (view.getId()) {
            case R.id.button_close:
                this.finish();
                break;
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        getFunctions().appendLog("notification_item onStart");
    }
    @Override
    protected void onStop() {
        super.onStop();
        getFunctions().appendLog("notification_item onStop");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate finishes at its first failure, which can come before any of these is set
        if(cursor!=null) cursor.close();
        if(database!=null) database.close();
        if(sqlite!=null) sqlite.close();
        getFunctions().appendLog("notification_item onDestroy");
    }
}
