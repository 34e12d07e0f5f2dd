/*
 * Renders one person's record, looked up by the "id" rowId extra, into an HTML template shown in a
 * WebView: photo, labelled attribute rows, address, bio and optional action links. The action
 * links point at the pseudo URLs "copytodevice" and "friendrequest", which
 * shouldOverrideUrlLoading intercepts to run addToContacts or a FriendRequest task. onCreate
 * stores the contact fields and attendeeId in instance fields for those later handlers. Text from
 * the database passes through htmlText before reaching the template, except the bio.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class PersonDetail extends FMTheme implements ActionBar.ActionBarOnItemPressedListener{
	/**
	 * Set by parseAttribute; decides whether the enclosing attributes block is parsed.
	 */
	boolean hasAttributes;
	/**
	 * Copied in onCreate only when the add-to-contacts feature is on; addToContacts skips the ones
	 * that are null.
	 */
	String name, email, phone, company, title;
	/**
	 * Set only when the friend-request link is shown, and passed to FriendRequest when that link
	 * is followed.
	 */
	String attendeeId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,"person");
		
		long personId = getIntent().getExtras().getLong("id");

		actionBar.setText(SyncEngine.localizeString(this, "Person"));
		
		setTimedAction("Person Detail");
		
		// Column indexes used below follow this projection: 0 name, 1 title, 2 company, 3 bio, 4
		// to 9 address1 through country, 10 email, 11 phone, 12 photoUrl, 13 attendee_id, 14
		// serverId, 15 twitter.
		Cursor person = FMDatabase.getDatabase(PersonDetail.this).query("people", new String[] {"name","title","company","bio","address1","address2","city","state","zip","country","email","phone","photoUrl","attendee_id","serverId", "twitter"},
				"rowid = ?", new String[]{Long.toString(personId)}, null, null, null);
		person.moveToFirst();
		setTimedId(person.getString(14));

		actionBar.setOnItemPressedListener(this);
		
		// A cached local copy is preferred. Otherwise the remote URL is shown and caching is
		// started, so a later visit can use the local copy.
		if(!person.isNull(12)) {
			if(ImageCaching.localURLForURL(this, person.getString(12), false)!=null) {
				tpl.assign("PHOTOSRC", htmlText(ImageCaching.localURLForURL(this, person.getString(12), true).toString()));
			} else {
				tpl.assign("PHOTOSRC", htmlText(person.getString(12)));
				ImageCaching.cacheURL(this, person.getString(12), null);
			}
		
			tpl.parse("main.photo");
		}
		
		parseAttribute("Name",htmlText(person.getString(0)));
		
		if(!person.isNull(1) && person.getString(1).trim().length()>0)
			parseAttribute("Title",htmlText(person.getString(1)));
		
		if(!person.isNull(2) && person.getString(2).trim().length()>0)
			parseAttribute("Company",htmlText(person.getString(2)));
		
		// Spaces are removed only from the tel: target, so "555 0100" links to tel:5550100 while
		// the label keeps the spaces.
		if(!person.isNull(11) && person.getString(11).trim().length()>0) {  //PHONE
			String link = person.getString(11).replaceAll(" ", "");
			parseAttribute("Phone", "<a href=\"tel:"+htmlText(link)+"\">"+htmlText(person.getString(11))+"</a>");
		}
		
		if(!person.isNull(10) && person.getString(10).trim().length()>0) {  //EMAIL
			String emailText = htmlText(person.getString(10));
			parseAttribute("Email", "<a href=\"mailto:"+emailText+"\">"+emailText+"</a>");
		}
		
		if(!person.isNull(15) && person.getString(15).trim().length()>0) {  //TWITTER
			String twitterText = htmlText(person.getString(15));
			parseAttribute("Twitter", "<a href=\"https://twitter.com/"+twitterText+"\">"+twitterText+"</a>");
		}
		
		// Values whose parsed URI has a scheme become links, except a javascript scheme in any
		// letter case or with surrounding spaces. Scheme-less values such as "Room 12" are shown
		// as escaped text, while "mailto:a@b" becomes a link.
		Cursor c = FMDatabase.getDatabase(PersonDetail.this).rawQuery("SELECT name, value FROM personAttributes WHERE personId = ? AND visible = 1", new String[] {Long.toString(personId)});
		while(c.moveToNext()) {
			String value = c.getString(1);
			String scheme = Uri.parse(value).getScheme();
			String valueText = htmlText(value);
			if(scheme!=null && !scheme.trim().equalsIgnoreCase("javascript")) {
				parseAttribute(c.getString(0), "<a href=\""+valueText+"\">"+valueText+"</a>");
			} else {
				parseAttribute(c.getString(0), valueText);
			}
		}
		c.close();
		
		// Non-empty parts are escaped and joined with <br> only between parts, so address1 "1 Main
		// St" and city "Springfield" give "1 Main St<br>Springfield". If every part is blank, no
		// Address row is added.
		StringBuilder address = new StringBuilder();
		
		if(!person.isNull(4) && person.getString(4).trim().length()>0) {
			address.append(htmlText(person.getString(4)));
		}
		if(!person.isNull(5) && person.getString(5).trim().length()>0) {
			if(address.length()>0) address.append("<br>");
			address.append(htmlText(person.getString(5)));
		}
		if(!person.isNull(6) && person.getString(6).trim().length()>0) {
			if(address.length()>0) address.append("<br>");
			address.append(htmlText(person.getString(6)));
		}
		if(!person.isNull(7) && person.getString(7).trim().length()>0) {
			if(address.length()>0) address.append("<br>");
			address.append(htmlText(person.getString(7)));
		}
		if(!person.isNull(8) && person.getString(8).trim().length()>0) {
			if(address.length()>0) address.append("<br>");
			address.append(htmlText(person.getString(8)));
		}
		if(!person.isNull(9) && person.getString(9).trim().length()>0) {
			if(address.length()>0) address.append("<br>");
			address.append(htmlText(person.getString(9)));
		}
		
		if(address.length()>0) {
			hasAttributes = true;
			parseAttribute("Address", address.toString());
		}
		
		// Rows go into main.attributes.row first, and only then is their enclosing block parsed.
		if(hasAttributes)
			tpl.parse("main.attributes");
		
		// The contact fields are kept only when this feature is on; the link's pseudo URL is
		// caught later by shouldOverrideUrlLoading.
		if(SyncEngine.isFeatureEnabled(this, "attendeesAddToContacts", true)) {
			name = person.getString(0);
			email = person.getString(10);
			phone = person.getString(11);
			company = person.getString(2);
			title = person.getString(1);
			tpl.assign("ADDTOADDRURL", "copytodevice");
			tpl.parse("main.addtoaddressbook");
		}
		
		// The friend-request link appears only for a person whose attendee id differs from the
		// user's stored FMID and is not already in the local friends table.
		if(!person.isNull(13) && !person.getString(13).equals(getSharedPreferences("Prefs", MODE_PRIVATE).getString("FMID", "")) && !UserDatabase.queryHasResults(PersonDetail.this, "SELECT rowId FROM friends WHERE serverId = ?", new String[] {person.getString(13)})) {
			attendeeId = person.getString(13);
			tpl.assign("REQUESTFRIENDURL", "friendrequest");
			tpl.parse("main.requestfriend");
		}
		
		// The bio is assigned without htmlText, so its markup is rendered as HTML.
		if(!person.isNull(3) && person.getString(3).trim().length()>0) {
			tpl.assign("BIO",person.getString(3));
			tpl.parse("main.bio");
		}
		
		
		person.close();
		finishParsingTemplate();
	}
	
	@Override 
	protected boolean shouldOverrideUrlLoading(WebView webview, String url) {
		boolean override = true;	
		if(url.endsWith("copytodevice")) {
			addToContacts();
		} else if(url.endsWith("friendrequest")) {
    		// A request is sent only once the user's profile is complete; otherwise a dialog
    		// offers to open MyProfile, and "Not Now" just dismisses it.
    		if(MyProfile.profileFilledOut(this))
    			new FriendRequest(this).execute(attendeeId);
    		else {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setMessage(SyncEngine.localizeString(this, "You must complete your profile before you can send a friend request"))
    				.setCancelable(false)
    				.setTitle(SyncEngine.localizeString(this, "Your Profile"))
    				.setNegativeButton(SyncEngine.localizeString(this, "Not Now"), new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						
    					}
    				})
    				.setPositiveButton(SyncEngine.localizeString(this, "My Profile"), new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						Intent myp = new Intent(getApplicationContext(), MyProfile.class);
    						startActivity(myp);
    					}
    				});
    			AlertDialog alert = builder.create();
    			alert.show();
    		}
		} else {
			override = super.shouldOverrideUrlLoading(webview, url);
		}
		return override;
	}
	
	
	

	
	/**
	 * Sends the request on a background thread, then reports the outcome in a dialog on the UI
	 * thread, so ctx must be an Activity context.
	 */
	private class FriendRequest extends AsyncTask<String, Void, Void> {
		Context ctx;
		String attendeeId;
		int responseCode;
		String responseMessage;
		
		public FriendRequest(Context ctx) {
			this.ctx=ctx;
		}
		/**
		 * Sends a GET with the user's FMID as myid and the target as theirid, with a 10 s connect
		 * and 60 s read timeout. For any status other than 200, the error stream is joined line by
		 * line, without line breaks, into responseMessage. Any exception is printed and leaves
		 * responseCode at 0, so onPostExecute reports a failure.
		 */
		protected Void doInBackground(String... args) {
			attendeeId = args[0];
			String FMID = ctx.getSharedPreferences("Prefs", MODE_PRIVATE).getString("FMID", null);
			URL url;
			try {
				url = new URL(SyncEngine.serverURL(ctx, "https://m.event-service.example/")+SyncEngine.abbreviation(ctx)+"/friends/request?myid="+FMID+"&theirid="+attendeeId);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(60000);
				connection.setRequestMethod("GET");
				connection.connect();
				responseCode = connection.getResponseCode();
				if(responseCode!=200) {
					StringBuilder message = new StringBuilder();
					InputStream in = connection.getErrorStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					String line;
					while((line = br.readLine()) != null) {
						message.append(line);
					}
					responseMessage = message.toString();
					br.close();
				}
				connection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Only a 200 is logged as a sent request; otherwise the server's message is passed through
		 * localizeString and shown.
		 */
		protected void onPostExecute(Void result) {
			String message;
			if(responseCode==200) {
				message = SyncEngine.localizeString(ctx, "Friend request sent");
				UserDatabase.logAction(ctx, "Friend request sent", attendeeId);
			} else {
				message = SyncEngine.localizeString(ctx, responseMessage); 
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(message)
				.setTitle(SyncEngine.localizeString(ctx, "Friend Request"))
				.setCancelable(false)
				.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			builder.create().show();
		}
	}
	/**
	 * Builds one batch whose first operation inserts a raw contact with no account. Each data row
	 * refers back to it through back-reference index 0 for RAW_CONTACT_ID, so all rows join that
	 * contact when the batch is applied. The phone is typed mobile and the email work, and the
	 * organization row is added only when both company and title are non-blank. The confirmation
	 * appears only if applyBatch succeeds; a failure is printed and nothing is shown.
	 */
	private void addToContacts() {
		ArrayList<ContentProviderOperation> ops =
				new ArrayList<ContentProviderOperation>();

		ops.add(ContentProviderOperation.newInsert(
				ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());
		
		if(name!=null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) 
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
				.build());
		}
		
		if(phone!=null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone) 
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
				.build());
		}
		
		if(email!=null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Email.DATA , email) 
				.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
				.build());
		}
		
		if(company!=null && company.trim().length()>0 && title!=null && title.trim().length()>0) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company) 
				.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
				.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title) 
				.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
				.build());		
		}
		
		try {
			getContentResolver().applyBatch("com.android.contacts", ops);
			showConfirmDialog();
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(name + " " + SyncEngine.localizeString(this, "added to contacts"))
		       .setCancelable(false)
		       .setNegativeButton(SyncEngine.localizeString(this, "Ok"), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		
		alert.show();
		
	}

	public void onItemPressed(ActionBar actionBar, int itemId) {
		// no action bar items are handled on this screen
	}
	
	/**
	 * Keeps null as null so nullable columns can be passed; other text has its HTML special
	 * characters escaped.
	 */
	private static String htmlText(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	/**
	 * The label is localized and then escaped, but attr is assigned as given, because callers pass
	 * prebuilt link markup and escape the values themselves.
	 */
	private void parseAttribute(String name, String attr) {
		tpl.assign("ATTRNAME", htmlText(SyncEngine.localizeString(this, name)));
		tpl.assign("ATTRVALUE", attr);
		tpl.parse("main.attributes.row");
		hasAttributes = true;
	}
}
