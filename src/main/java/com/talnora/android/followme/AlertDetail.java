/*
 * Shows one conference alert, looked up by the rowid in the intent's "id" extra, by filling a page
 * template with its translated title, send date, linkified description and, when it names a stored
 * exhibitor, a link row to that exhibitor. After the page is built the alert is recorded as read
 * in the user database. handleAlertAction turns an alert serverId from a link into the intent that
 * opens this screen.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.util.Linkify;

import com.talnora.android.followme.fipcongress2013.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class AlertDetail extends FMTheme implements TranslationInterface {

    private String language;
    /**
     * The rowid as a string, used both for the query and as the key for translations.
     */
    private String alertId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "alert");
        actionBar.setText(SyncEngine.localizeString(this, "Alert"));

        alertId = Long.toString(getIntent().getExtras().getLong("id"));

        language = getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("language", null);

        SQLiteDatabase db = FMDatabase.getDatabase(this);
        // Column order status, description, date, serverId, fromExhibitorId is what the numeric
        // getString and getLong calls below rely on.
        Cursor alert = db.query("conferenceAlerts", new String[]{"status", "description", "date", "serverId", "fromExhibitorId"}, "rowid=?", new String[]{ alertId }, null, null, null);
        alert.moveToFirst();

        setTimedAction("Alert Detail");
        setTimedId(alert.getString(3));

        SimpleDateFormat sdf;
        if (DateFormat.is24HourFormat(this))
        {
            sdf = new SimpleDateFormat(SyncEngine.localizeString(this, "androidAlertDateTimeFormatString24", "'Sent at' EEEE MMM d '<br>' 'at' HH:mm"));
        }
        else
        {
            sdf = new SimpleDateFormat(SyncEngine.localizeString(this, "androidAlertDateTimeFormatString", "'Sent at' EEEE MMM d '<br>' 'at' h:mm a"));
        }
        sdf.setTimeZone(FMDatabase.getTimeZone(this));

        tpl.assign("TITLE", getTranslation("title", alert.getString(0)));
        // Dates are stored in seconds, hence the multiplication to get milliseconds.
        tpl.assign("DATE", sdf.format(new Date(alert.getLong(2) * 1000)));

        boolean hasAttributes = false;

        Spannable spDescription = new SpannableString(Html.fromHtml(Utils.convertPlainTextToHtml(this, getTranslation("description", alert.getString(1)))));
        Linkify.addLinks(spDescription, Linkify.WEB_URLS);
        // Besides web links, text using the app's own shortcode scheme is made clickable so it can
        // open other screens.
        Linkify.addLinks(spDescription, Pattern.compile("("+getString(R.string.fm_shortcode)+"://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])" ), null, null, null);

        // convert the linkified text back to html for the template
        String fixedDescription = Html.toHtml(spDescription);
        tpl.assign("TEXT", fixedDescription);

        // An attribute row is added only for a non-blank exhibitor id of a stored exhibitor.
        // hasAttributes keeps an empty attribute block out of the page.
        if (alert.getString(4) != null && alert.getString(4).trim().length() > 0) {
            Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT name, rowid FROM exhibitors WHERE serverId = ?", new String[] { alert.getString(4) });
            if (exhibitor.moveToFirst()) {
                tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Exhibitor"));
                tpl.assign("ATTRSRC", getString(R.string.fm_shortcode)+"://exhibitor?exhibitor="+alert.getString(4));
                tpl.assign("ATTRVALUE", Utils.getExhibitorTranslation(this, "name", exhibitor.getString(0), language, exhibitor.getString(1)));
                tpl.parse("main.attributes.attribute");
                hasAttributes = true;
            }
            exhibitor.close();
        }

        if (hasAttributes) {
            tpl.parse("main.attributes");
        }

        finishParsingTemplate();

        // Without a row the alert is inserted as read; a row with read 0 is updated. The read
        // count is refreshed only when the state changes, so reopening a read alert does nothing.
        Cursor read = UserDatabase.getDatabase(this).rawQuery("SELECT read FROM userReadAlerts WHERE alertServerId = ?",
                new String[]{ alert.getString(3) });
        if (!read.moveToNext()) {
            UserDatabase.getDatabase(this).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES(?, 1)",
                    new String[]{ alert.getString(3) });
            Alerts.markAlertsReadCountUpdated(this);
        }
        else if (read.getInt(0) == 0) {
            UserDatabase.getDatabase(this).execSQL("UPDATE userReadAlerts SET read = 1 WHERE alertServerId = ?",
                    new String[]{ alert.getString(3) });
            Alerts.markAlertsReadCountUpdated(this);
        }
        read.close();
        alert.close();
    }

    /**
     * Returns null when no alert has the given serverId.
     */
    public static Intent handleAlertAction(Context ctx, HashMap<String, String> parameters) {
        Intent alertIntent = null;
        Cursor alert = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM conferenceAlerts WHERE serverId = ?", new String[] { parameters.get("alert") });
        if (alert.moveToFirst()) {
            alertIntent = new Intent(ctx, AlertDetail.class);
            alertIntent.putExtra("id", alert.getLong(0));
        }
        alert.close();
        return alertIntent;
    }

    public String getTranslation(String column, String value) {
        return Utils.getAlertTranslation(this, column, value, language, alertId);
    }

}
