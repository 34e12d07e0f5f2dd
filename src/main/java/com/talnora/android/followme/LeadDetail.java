/*
 * Shows one captured lead from the user database as template rows, and acts on the notes, survey
 * and delete links that the rendered page raises. onCreate reads the lead's row id from the
 * launching intent. onStart queries that row each time the screen starts, keeps its badgeId in a
 * field and fills the template. shouldOverrideUrlLoading then uses that badgeId, not the row id,
 * to link notes and surveys and to delete the lead, so it relies on onStart having run.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LeadDetail extends FMTheme {

	/**
	 * Row id in the leads table, which the list screen sends as the long extra "id".
	 */
	private long leadId;
	private String badgeId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "lead");
	    leadId = getIntent().getExtras().getLong("id");
	    setTimedAction("Lead Detail");	
	}

	/**
	 * Escapes HTML so lead text cannot add markup to the page; null stays null, so assignAttribute
	 * drops that row.
	 */
	private static String htmlText(String value) {
	    return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Emits one label/value row only for non-empty values; the label is localized but the value
	 * goes in as given, so callers escape it first.
	 */
	private void assignAttribute(String attrName, String attrValue) {
	    if (attrValue != null && attrValue.length() > 0) {
	        tpl.assign("ATTRNAME", SyncEngine.localizeString(this, attrName));
	        tpl.assign("ATTRVALUE", attrValue);
	        tpl.parse("main.attributes.row");
	    }
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Example output: "Tuesday Mar 5 at 2:07 PM", in the time zone supplied by FMDatabase.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMM d 'at' h:mm a");
		sdf.setTimeZone(FMDatabase.getTimeZone(LeadDetail.this));
		actionBar.setText(SyncEngine.localizeString(this, "Lead"));
		
		SQLiteDatabase db = UserDatabase.getDatabase(this);
		
		Cursor lead = db.rawQuery("SELECT badgeId, firstName, lastName, title, company, phone, date, email" +
				" FROM leads WHERE rowId = ?", new String[]{
				Long.toString(leadId)
	        });
		
		lead.moveToFirst();
	    badgeId = lead.getString(0);
	    // The joined name always holds at least the space, so the Name row is always emitted.
	    assignAttribute("Name", htmlText(lead.getString(1)+" "+lead.getString(2)));
	    assignAttribute("Title", htmlText(lead.getString(3)));
	    assignAttribute("Company", htmlText(lead.getString(4)));
	    assignAttribute("Email", htmlText(lead.getString(7)));
	    // The phone is trimmed and escaped, then wrapped in a tel link; the link markup itself is
	    // not escaped again.
	    if (!lead.isNull(5) && lead.getString(5).length() > 0)
	        assignAttribute("Phone", "<a href=\"tel://"+htmlText(lead.getString(5).trim())+"\">"+htmlText(lead.getString(5).trim())+"</a>");
	    // The date column holds seconds, and times 1000 gives milliseconds, e.g. 1700000000
	    // becomes 1700000000000.
	    assignAttribute("Capture Date", sdf.format(new Date(lead.getLong(6) * 1000L)));
	    lead.close();
	    tpl.assign("NOTESURL", "notes://");
	    tpl.parse("main.attributes.editnotes");

	    // The survey row appears only when the show record names a lead survey.
	    if (SyncEngine.getShowRecord(this).has("lead_survey_id")) {
	        tpl.assign("LEADSURVEYURL", SyncEngine.getShowRecord(this).optString("lead_survey_id"));
	        tpl.parse("main.attributes.leadsurvey");
	    }
	    // The nested blocks are parsed before main.attributes, which encloses them, and the page
	    // is finished last.
	    tpl.parse("main.attributes");
	    finishParsingTemplate();

	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {

	    // True for the three handled schemes; any other URL returns false and is left to the
	    // caller.
	    boolean loaded = true;
	    if (url.startsWith("notes://")) {
	        Intent i = new Intent(this, Notes.class);
	        i.putExtra("type", "lead");
	        i.putExtra("linkedId", badgeId);
	        startActivity(i);
	    } else if (url.startsWith("survey://")) {
	        ArrayList<String> survey = new ArrayList<String>(1);
	        survey.add(SyncEngine.getShowRecord(this).optString("lead_survey_id"));
	        Intent i = new Intent(this, SurveyActivity.class);
	        i.putExtra("surveys", survey);
	        i.putExtra("otherId", badgeId);
	        startActivity(i);
	    } else if (url.startsWith("delete://")) {
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setTitle(SyncEngine.localizeString(LeadDetail.this, "Delete %%Lead%%"));
	        alert.setMessage(SyncEngine.localizeString(LeadDetail.this, "Would you like to delete this %%lead%%?"));

	        alert.setPositiveButton(SyncEngine.localizeString(LeadDetail.this, "Yes"), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                SQLiteDatabase db = UserDatabase.getDatabase(LeadDetail.this);
	                // Deletes every leads row with this badgeId and then closes the screen; "No"
	                // only dismisses the dialog.
	                db.delete("leads", "badgeId = ?", new String[] { badgeId });
	                finish();
	            }
	        });
	        alert.setNegativeButton(SyncEngine.localizeString(LeadDetail.this, "No"), null);
	        alert.show();
	    } else {
	        loaded = false;
	    }

	        return loaded;
	}
	

}
