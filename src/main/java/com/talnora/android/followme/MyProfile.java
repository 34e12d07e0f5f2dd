/*
 * Lets the user edit a personal profile (first and last name, email, title, company, phone,
 * Twitter, picture and a publish flag) kept in the "FM_Profile" shared preferences. onCreate
 * copies the saved values into the fields, and the text watcher runs requiredFieldCheck on each
 * edit to mark missing fields and enable or disable the publish toggle. Pressing the action bar
 * saves the fields and then checks the saved values with profileFilledOut. If they are complete,
 * it sends the profile through SyncEngine and closes; otherwise it keeps the screen open. A
 * picture can be picked from the gallery, a contact imported, or a badge linked over HTTP to fetch
 * a server profile. The static leadsEnabled and huntEnabled flags are set in onCreate and read by
 * the static profileFilledOut, so that method applies the rules of the most recent onCreate, or
 * names only when none has run.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnora.android.followme.fipcongress2013.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfile extends TimedActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, ActionBar.ActionBarOnItemPressedListener, TextWatcher {

	/**
	 * Keys into "FM_Profile"; these four are static because the static profileFilledOut reads
	 * them.
	 */
	private static String FNAME = "FM_First_Name";
	private static String LNAME = "FM_Last_Name";
	private static String EMAIL = "FM_Email";
	private static String PHONE = "FM_Phone";
	/**
	 * The remaining preference keys are read and written only by instance code.
	 */
	private String JOBTITLE = "FM_Job_Title";
	private String COMPANY = "FM_Company";
	private String TWITTER = "FM_Twitter";
	private String VERSION = "FM_Profile_Version";
	private String PROFILE_PICTURE = "FM_Profile_Picture";
	private String PUBLISH_PROFILE = "FM_Publish_Profile";
	private String PROFILE_EDITED = "FM_Profile_Edited";
	
	/**
	 * Size handed to Utils.scaleImage for both the restored picture and a newly picked one.
	 */
	private final static int PROFILE_PIC_MAX_SIZE = 300;

	private EditText etLName;
	private EditText etFName;
	private EditText etEmail;
	private EditText etTitle;
	private EditText etCompany;
	private EditText etPhone;
	private EditText etTwitter;
	private Context ctx;
	
	/**
	 * When either flag is true, email or phone becomes required as well as both names; onCreate
	 * sets huntEnabled only to true, never back to false.
	 */
	private static boolean leadsEnabled = false;
	private static boolean huntEnabled = false;
	ImageButton profilePictureButton;
	/**
	 * Picture URI string, or null when no picture is chosen; set on a successful load or on "Use",
	 * and cleared by "Delete".
	 */
	private static String profilePictureUri;
	private ToggleButton publishToggle;
	/**
	 * Black "Required" label used as the error text on the fields; it is built in onCreate, so
	 * requiredFieldCheck cannot run before then.
	 */
	private SpannableStringBuilder ssbuilder;

	/**
	 * Request codes that route the two startActivityForResult calls inside onActivityResult.
	 */
	final int PICTURE = 1;
	final int PICK_CONTACT = 2;
	
	private final ContactAbstractor mContactAbstractor;
	
	/**
	 * The ContactAbstractor supplies the pick-contact intent and reads the picked contact back in
	 * onActivityResult.
	 */
	public MyProfile(){
		mContactAbstractor = ContactAbstractor.getInstance();
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf){
		super.onConfigurationChanged(conf);
		// Reapplies the error markers and the toggle state to the on-screen text after the
		// configuration change.
		requiredFieldCheck();
	}

	/**
	 * Checks the on-screen text, while profileFilledOut checks saved prefs. Both names must be
	 * non-blank after trim; with leads or hunts on, email or phone must also be non-blank. For
	 * example, email "  " and phone "" both trim to length 0, so both are marked and the toggle is
	 * disabled.
	 */
	private void requiredFieldCheck() {

		// Enabled first so that any failing rule below can disable it; it stays enabled only when
		// every rule passes.
		publishToggle.setEnabled(true);
		if(etFName.getText().toString().trim().length() <= 0){
			etFName.setError(ssbuilder);
			publishToggle.setEnabled(false);
		}
		else{
			etFName.setError(null);
		}
		if(etLName.getText().toString().trim().length() <= 0){
			etLName.setError(ssbuilder);
			publishToggle.setEnabled(false);
		}
		else{
			etLName.setError(null);
		}
		
		// Only one of email or phone is needed, so both are marked or both are cleared together.
		if( leadsEnabled || huntEnabled ) {
			final int emailLength = etEmail.getText().toString().trim().length();
			final int phoneLength = etPhone.getText().toString().trim().length();
			if(emailLength<=0 && phoneLength<=0){
				etEmail.setError(ssbuilder);
				etPhone.setError(ssbuilder);
				publishToggle.setEnabled(false);
			}else{
				etEmail.setError(null);
				etPhone.setError(null);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTimedAction("My Profile");
		setContentView(R.layout.my_profile);
		
		ctx = this.getApplicationContext();
		
		LinearLayout myProfileLayout = (LinearLayout)findViewById(R.id.myProfileLayout);
		// The theme background is a file name stored in "Prefs" and looked up in the app's files
		// directory; bgcloth is used when the key or the file is missing.
		final SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		if(prefs.contains("themeBackground")){
			String path = ctx.getFilesDir()+"/"+prefs.getString("themeBackground", null);
			File file = new File(path);
			if(file.exists()){
				Drawable backgroundDrawable = Drawable.createFromPath(path);
				myProfileLayout.setBackgroundDrawable(backgroundDrawable);
			}else{
				myProfileLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcloth));
			}
		}else{
			myProfileLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgcloth));
		}
		
		leadsEnabled = SyncEngine.isFeatureEnabled(ctx, "leads", false);
		
		// Any row in treasureHunts turns on hunt mode and the email-or-phone rule; the cursor is
		// closed whether or not a row was found.
		Cursor cursor = FMDatabase.getDatabase( this ).rawQuery("SELECT COUNT(rowId) FROM treasureHunts", null);
		if( cursor.moveToFirst() && cursor.getInt(0) > 0 ) {
			huntEnabled = true;
		}
		cursor.close();
		
		// The link button appears only when leadsAllowBadgeLink is on, while the import button is
		// shown unless importContactToProfile is off.
		CustomButton linkbtn = (CustomButton) findViewById(R.id.link_btn);
		linkbtn.setText(SyncEngine.localizeString(this, "Link Badge"));
		if(!SyncEngine.isFeatureEnabled(this, "leadsAllowBadgeLink", false)) {
			linkbtn.setVisibility(View.GONE);
		}
		
		CustomButton importBtn = (CustomButton) findViewById(R.id.import_btn);
		importBtn.setText(SyncEngine.localizeString(this, "Import Contact Info"));
		if(!SyncEngine.isFeatureEnabled(this, "importContactToProfile", true)) {
			importBtn.setVisibility(View.GONE);
		}
		
		linkbtn.setOnClickListener(this);
		
		profilePictureButton = (ImageButton)findViewById(R.id.profilePictureSelectButton);
		profilePictureButton.setOnClickListener(this);

		// Action Bar setup
		ActionBar ab = (ActionBar) findViewById(R.id.action_bar);
		ab.setOnItemPressedListener(this);
		ab.setText("My Profile");
		
		// The trailing spaces are part of the label text, and the black span covers all of it.
		String estring = SyncEngine.localizeString(this, "Required")+"     ";
		int ecolor = Color.BLACK;
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
		ssbuilder = new SpannableStringBuilder(estring);
		ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
		
		final SharedPreferences myPrefs = getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
		// Paths ending in .jpg or .png are decoded as files at full size; any other value is
		// opened as a content URI. Any exception shows the default photo and skips the
		// profilePictureUri assignment.
		if(myPrefs.getString(PROFILE_PICTURE, null) != null){
			try{
				BitmapFactory.Options options=new BitmapFactory.Options();
			    // A sample size of 8 decodes the stream path at one eighth of the width and
			    // height, so 2400x1600 becomes 300x200.
			    options.inSampleSize = 8;
			    
				Bitmap bmp;		
				String path = myPrefs.getString(PROFILE_PICTURE, null);
				if(path.endsWith(".jpg") || path.endsWith(".png")){
					bmp = BitmapFactory.decodeFile(path);
				}
				else{
					InputStream is = this.getContentResolver().openInputStream(Uri.parse(myPrefs.getString(PROFILE_PICTURE, null)));
					bmp = BitmapFactory.decodeStream(is, null, options);
					is.close();
				}
	    		// The bitmap is scaled to PROFILE_PIC_MAX_SIZE, then passed with its URI to
	    		// Utils.autoRotateBitmap.
	    		profilePictureButton.setImageBitmap(Utils.autoRotateBitmap(this, Utils.scaleImage(bmp,
	    				PROFILE_PIC_MAX_SIZE), Uri.parse(myPrefs.getString(PROFILE_PICTURE, null))));
	    		profilePictureButton.setVisibility(View.VISIBLE);
	    		profilePictureUri = myPrefs.getString(PROFILE_PICTURE, null);
			} catch(Exception ex){
				profilePictureButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				        R.drawable.defaultprofilephoto));
			}
		}
		else {
			profilePictureButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),
			        R.drawable.defaultprofilephoto));
		}
		
		
		TextView tv = (TextView) findViewById(R.id.publishProfile);
		tv.setText(SyncEngine.localizeString(this, "publishProfileToAttendeeList", "Publish My Profile to People list"));
		publishToggle = (ToggleButton) findViewById(R.id.togPublish);
		// The publish row shows only under friendsAllowPublish, and the toggle then reflects the
		// saved PUBLISH_PROFILE value.
		if (SyncEngine.isFeatureEnabled(this, "friendsAllowPublish", false)) {
			final String publishOn = SyncEngine.localizeString(this, "On");
			final String publishOff = SyncEngine.localizeString(this, "Off");
			publishToggle.setTextOn(publishOn);
			publishToggle.setTextOff(publishOff);
			publishToggle.setChecked(myPrefs.getBoolean(PUBLISH_PROFILE, false));
		} else {
			findViewById(R.id.publishProfileRl).setVisibility(View.GONE);
			publishToggle.setVisibility(View.GONE);
		}
		final TextView tv2 = (TextView) findViewById(R.id.publishProfileInfo);
		tv2.setText(SyncEngine.localizeString(this, "publishDetailText", "Enable this option to make your profile publicly visible in the Attendees section of the app."));

		// A key missing from prefs gives null text, which leaves the field empty; the HTML hints
		// tag first name, last name and email with "(Required)".
		etFName = (EditText) findViewById(R.id.etfirstname);
		etFName.setText(myPrefs.getString(FNAME, null));
		etFName.setHint(Html.fromHtml("<font size=\"16\">"+SyncEngine.localizeString(this, "First Name")+"</font><small> ("+SyncEngine.localizeString(this, "Required")+")</small>"));
		etLName = (EditText) findViewById(R.id.lastname);
		etLName.setText(myPrefs.getString(LNAME, null));
		etLName.setHint(SyncEngine.localizeString(this, "Last Name (Required)"));
		etLName.setHint(Html.fromHtml("<font size=\"16\">"+SyncEngine.localizeString(this, "Last Name")+"</font><small> ("+SyncEngine.localizeString(this, "Required")+")</small>"));
		etEmail = (EditText) findViewById(R.id.email);
		etEmail.setText(myPrefs.getString(EMAIL, null));
		etEmail.setHint(Html.fromHtml("<font size=\"16\">"+SyncEngine.localizeString(this, "Email")+"</font><small> ("+SyncEngine.localizeString(this, "Required")+")</small>"));
		etTitle = (EditText) findViewById(R.id.jobtitle);
		etTitle.setText(myPrefs.getString(JOBTITLE, null));
		etTitle.setHint(SyncEngine.localizeString(this, "Title"));
		etCompany = (EditText) findViewById(R.id.company);
		etCompany.setText(myPrefs.getString(COMPANY, null));
		etCompany.setHint(SyncEngine.localizeString(this, "Company"));
		etPhone = (EditText) findViewById(R.id.phone);
		etPhone.setText(myPrefs.getString(PHONE, null));
		etPhone.setHint(SyncEngine.localizeString(this, "Phone"));
		etTwitter = (EditText) findViewById(R.id.twitter);
		etTwitter.setText(myPrefs.getString(TWITTER, null));
		etTwitter.setHint(SyncEngine.localizeString(this, "Twitter"));

		// The name fields are always watched; email and phone are watched only when the
		// email-or-phone rule applies.
		etFName.addTextChangedListener(this);
		etLName.addTextChangedListener(this);
		if( leadsEnabled || huntEnabled ) {
			etEmail.addTextChangedListener(this);
			etPhone.addTextChangedListener(this);
		}
		
		// The starting toggle state comes from the saved prefs, and the fields were filled before
		// the watchers were added, so the error markers first appear on the first edit.
		if(publishToggle.getVisibility() != View.GONE){
			publishToggle.setEnabled(profileFilledOut(this));
		}
		
		final TextView profileDisclosure = (TextView) findViewById(R.id.profileDisclosure);
		profileDisclosure.setText(SyncEngine.localizeString(this, "ProfileDisclosure2"));
		
		TextView privacyPolicyLink = (TextView)findViewById(R.id.privacyPolicy);
		
		final String ppText = SyncEngine.localizeString(this, "PrivacyPolicy");
		// The underlined text launches the privacy policy URI built on the fm_shortcode scheme.
		final SpannableString ss = new SpannableString(ppText);
		ss.setSpan(new UnderlineSpan(), 0, ppText.length(), 0);
		privacyPolicyLink.setText(ss);
		
		privacyPolicyLink.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v){
				FMUriLauncher.launchUri(ctx, Uri.parse(ctx.getString(R.string.fm_shortcode)+"://privacyPolicy"));
			}
		});
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Every change in a watched field reruns the whole check.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		requiredFieldCheck();
	}

	public void afterTextChanged(Editable s) {

	}
	
	/**
	 * Applies the same rules as requiredFieldCheck, but to the saved values. For example, FNAME
	 * "Ann" and LNAME "  " gives false. With leads or hunts on, a blank email still passes if the
	 * phone is non-blank. Any exception is printed and the method returns false.
	 */
	public static boolean profileFilledOut(Context context) {
		try {
			SharedPreferences myPrefs = context.getSharedPreferences(
					"FM_Profile", Context.MODE_PRIVATE);
			
			if( !leadsEnabled && !huntEnabled ) {
			    return ( myPrefs.getString(FNAME, null) != null
					 && myPrefs.getString(FNAME, null).trim().length() > 0
					 && myPrefs.getString(LNAME, null) != null
					 && myPrefs.getString(LNAME, null).trim().length() > 0 );
			}
			
			return myPrefs.getString(FNAME, null) != null
					&& myPrefs.getString(FNAME, null).trim().length() > 0
					&& myPrefs.getString(LNAME, null) != null
					&& myPrefs.getString(LNAME, null).trim().length() > 0
					&& ((myPrefs.getString(EMAIL, null) != null
					&& myPrefs.getString(EMAIL, null).trim().length() > 0) || 
					( myPrefs.getString(PHONE, null) != null
					&& myPrefs.getString(PHONE, null).trim().length() > 0));
		} catch (Exception e) { e.printStackTrace(); }
		return false;
	}
	
	/**
	 * Compares the exact field text, not trimmed, against the saved value, with a missing key
	 * treated as "". A saved "Ann" against the typed "Ann " counts as a change. The picture counts
	 * only when a non-null URI differs.
	 */
	private boolean hasProfileChanged(final SharedPreferences prefs) {
		return etFName.getText().toString()
						.compareTo(prefs.getString(FNAME, ""))
				!= 0
				|| etLName.getText().toString()
						.compareTo(prefs.getString(LNAME, ""))
				!= 0
				|| etEmail.getText().toString()
						.compareTo(prefs.getString(EMAIL, ""))
				!= 0
				|| etTitle.getText().toString()
						.compareTo(prefs.getString(JOBTITLE, ""))
				!= 0
				|| etCompany.getText().toString()
						.compareTo(prefs.getString(COMPANY, ""))
				!= 0
				|| etPhone.getText().toString()
						.compareTo(prefs.getString(PHONE, ""))
				!= 0
				|| etTwitter.getText().toString()
						.compareTo(prefs.getString(TWITTER, ""))
				!= 0
				|| (profilePictureUri != null
						&& profilePictureUri
							.compareTo(prefs.getString(PROFILE_PICTURE, ""))
						!= 0);
	}
	
	/**
	 * The pressed index is not read, so any action bar item saves. The publish flag and
	 * PROFILE_EDITED are written on both branches, and the other fields only when something
	 * changed.
	 */
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		final SharedPreferences myPrefs = getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = myPrefs.edit();
		if (hasProfileChanged(myPrefs)) {
			// Any change to the profile clears the earlier consent to share it.
			prefsEditor.putBoolean("acceptedProfileSharing", false);
			prefsEditor.putString(FNAME, etFName.getText().toString());
			prefsEditor.putString(LNAME, etLName.getText().toString());
			prefsEditor.putString(EMAIL, etEmail.getText().toString());
			prefsEditor.putString(JOBTITLE, etTitle.getText().toString());
			prefsEditor.putString(COMPANY, etCompany.getText().toString());
			prefsEditor.putString(PHONE, etPhone.getText().toString());
			prefsEditor.putString(TWITTER, etTwitter.getText().toString());
			prefsEditor.putString(PROFILE_PICTURE, profilePictureUri);
			prefsEditor.putBoolean(PUBLISH_PROFILE, publishToggle.isChecked());
			prefsEditor.putBoolean(PROFILE_EDITED, true);
			prefsEditor.commit();
    	} else {
    		prefsEditor.putBoolean(PUBLISH_PROFILE, publishToggle.isChecked());
			prefsEditor.putBoolean(PROFILE_EDITED, true);
			prefsEditor.commit();
    	}
		// Checks what was just committed, so the rule applies to the saved profile, not to unsaved
		// text.
		if (!profileFilledOut(MyProfile.this)) {
			new AlertDialog.Builder(MyProfile.this)
					.setTitle(
							SyncEngine.localizeString(MyProfile.this,
									"Your Profile"))
					.setMessage(
							SyncEngine.localizeString(
									MyProfile.this,
									"closeProfileMessage",
									"You must complete filling out your profile before leaving this activity."))
					.setPositiveButton(
							SyncEngine.localizeString(MyProfile.this, "OK"),
							null).create().show();
			// Marks the missing fields so the user can see what still blocks leaving.
			requiredFieldCheck();
		} else {
			// Only a complete profile is sent; the picture upload runs only when a picture URI is
			// set.
			SyncEngine.sendUserInformation(ctx);
			if (profilePictureUri != null) {
				SyncEngine.uploadProfilePicture(this, Uri.parse(profilePictureUri));
			}
			Bundle extras;
			// With a "treasureHunt" extra, the caller gets back the URI
			// "<shortcode>://huntCode?hunt=h1&code=42" (hunt part only if present) under "uri",
			// with result code 1. The values go in unencoded.
			if ((extras = this.getIntent().getExtras()) != null
					&& extras.containsKey("treasureHunt")) {
				String fmuri = this.getString(R.string.fm_shortcode) + "://huntCode?";
				if(extras.containsKey("hunt")) {
					fmuri += "hunt=" + extras.getString("hunt") + "&";
				}
				fmuri += "code=" + extras.getString("code");
				
				Intent i = new Intent();
				i.putExtra("uri", fmuri);
				this.setResult(1, i);
			}
			this.finish();
		}
	}

	/**
	 * Opens the gallery picker for external images; the choice returns to onActivityResult under
	 * PICTURE.
	 */
	public void pickPicture(){
		Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent,PICTURE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Decodes the picked image at one eighth size, scales and rotates it, and previews it in a
		// dialog. "Use" takes it, "Change" picks again and "Cancel" discards it. Any exception,
		// null data included, is printed and nothing changes.
		if ((resultCode == RESULT_OK)&&(requestCode == PICTURE)) {
			try{
				final Uri selectedImage = data.getData();
				BitmapFactory.Options options=new BitmapFactory.Options();
			    options.inSampleSize = 8;
			    
				InputStream is = getContentResolver().openInputStream(selectedImage);
			    Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
			    is.close();
			    final Bitmap profileBitmap = Utils.autoRotateBitmap(ctx, Utils.scaleImage(bmp,
	    				PROFILE_PIC_MAX_SIZE), selectedImage);
			    
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(SyncEngine.localizeString(this, "Profile Picture"));
			    
			    ImageView imageView = new ImageView(this);
			    imageView.setImageBitmap(profileBitmap);
			    
			    builder.setView(imageView);
			    builder.setPositiveButton(SyncEngine.localizeString(this, "Use"), 
			    		new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialogInterface, int i) {
								// Held only in memory until the action bar save writes it to
								// PROFILE_PICTURE.
								profilePictureUri = selectedImage.toString();
				    			profilePictureButton.setImageBitmap(profileBitmap);
							}
			    		});
			    builder.setNeutralButton(SyncEngine.localizeString(this, "Change"), 
			    		new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialogInterface, int i) {
								pickPicture();
							}
			    		});
			    builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), 
			    		null);
			    
			    builder.show();
			}
			 catch(Exception ex) {
				 ex.printStackTrace();
			 }

		}else if(resultCode == RESULT_OK && requestCode == PICK_CONTACT){
			
			// Clears the fields first, so values the contact lacks end up empty rather than
			// keeping old text.
			resetEditTexts();
			
			final ContactInfo info = mContactAbstractor.loadContact(
					getContentResolver(), data.getData());

			// The display name is split on whitespace into first and last name, and later tokens
			// are dropped, so "Ann Marie Lee" gives "Ann" and "Marie". Email and phone are applied
			// only when a display name exists.
			if (info.getDisplayName() != null) {
				final String[] contactName = info.getDisplayName()
						.split("\\s+");
				if (contactName.length > 0 && contactName[0] != null) {
					etFName.setText(contactName[0]);
				}
				if (contactName.length > 1 && contactName[1] != null) {
					etLName.setText(contactName[1]);
				}
				if (info.getEmailAddress() != null) {
					etEmail.setText(info.getEmailAddress());
				}
				if (info.getPhoneNumber() != null) {
					etPhone.setText(info.getPhoneNumber());
				}
			}
		}
	}
	
	/**
	 * Clears six fields but leaves Twitter; each setText on a watched field reruns
	 * requiredFieldCheck.
	 */
	private void resetEditTexts() {
		etCompany.setText("");
		etEmail.setText("");
		etFName.setText("");
		etLName.setText("");
		etPhone.setText("");
		etTitle.setText("");
	}

	/**
	 * Empty handlers required by AdapterView.OnItemSelectedListener.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Starts the contact picker; the result returns under PICK_CONTACT, and the View argument is
	 * not read.
	 */
	public void importContact(View v) {
		startActivityForResult(mContactAbstractor.getPickContactIntent(), PICK_CONTACT);
	}

	@Override
	public void onClick(View v) {
		
		// The editor is made on every click but only the badge-link task writes through it, after
		// the request returns.
		final SharedPreferences myPrefs = getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = myPrefs.edit();
		switch( v.getId() ) {
		
			case R.id.link_btn:
				// The dialog asks for a badge number and a last name, both sent with the device's
				// android_id.
				View textEntryView = LayoutInflater.from(this).inflate(R.layout.link_badge_dialog, null);
				final TextView badgeField = (TextView)textEntryView.findViewById(R.id.badge);
				final TextView lastNameField = (TextView)textEntryView.findViewById(R.id.last_name);
				new AlertDialog.Builder(this).setTitle("Link Account").setView(textEntryView)
				.setPositiveButton("Link", new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						final String badge = badgeField.getText().toString();
						final String lastName = lastNameField.getText().toString();
						// The server base and abbreviation come from SyncEngine, and the badge and
						// last name are URL-encoded into the query.
						final String url = SyncEngine.serverURL(MyProfile.this, "https://m.app-vendor.example/")
								+ SyncEngine.abbreviation(MyProfile.this)
								+ "linkBadge?device_id="
								+ Settings.System.getString(getContentResolver(), "android_id")
								+ "&badge=" + Uri.encode(badge)
								+ "&lastName=" + Uri.encode(lastName);
						// The request runs in the background; its answer is handled back on the UI
						// thread.
						new AsyncTask<Void, Void, JSONObject>() {
							// Sends a GET with a 30 s connect and 60 s read timeout and joins the
							// body lines with '\n' before parsing. Any exception leaves the result
							// null; the connection is closed in finally either way.
							protected JSONObject doInBackground(Void... params) {
								HttpURLConnection client = null;
								JSONObject object = null;
								try{
									final URL theUrl = new URL(url);
									client = (HttpURLConnection) theUrl.openConnection();   
						            client.setConnectTimeout(30000);
						            client.setReadTimeout(60000);
						            client.setRequestMethod("GET");
						            client.addRequestProperty("Content-Type", "application/json");
						            client.setDoInput(true);
						            client.connect();
						            final StringBuilder sb = new StringBuilder();
									final BufferedReader br = new BufferedReader(
											new InputStreamReader(client.getInputStream(), "UTF-8"));
									String line;
									while ((line = br.readLine()) != null) {
										sb.append(line);
										sb.append('\n');
									}
									br.close();
									object = new JSONObject(sb.toString());
								}catch(Exception ex) {
								}finally {
									if(client != null) client.disconnect();
								}
								return object;
							}

							// "error" defaults to true, so a network or parse exception (no object), or
							// a reply with no "error" key, ends in showError.
							protected void onPostExecute(JSONObject object) {
								boolean error = object == null || object.optBoolean("error", true);
								if( !error ) {
									try {
										// A reply without a "profile" object throws JSONException
										// and shows the error; missing inner fields become "", and
										// version becomes 1.
										final JSONObject profile = object.getJSONObject("profile");
										prefsEditor.putString(FNAME, profile.optString("first_name", ""));
							            prefsEditor.putString(LNAME, profile.optString("last_name", ""));
							            prefsEditor.putString(EMAIL, profile.optString("email", ""));
							            prefsEditor.putString(JOBTITLE, profile.optString("title", ""));
							            prefsEditor.putString(COMPANY, profile.optString("company", ""));
							            prefsEditor.putString(PHONE, profile.optString("phone", ""));
							            prefsEditor.putString(TWITTER, profile.optString("twitter_profile", ""));
							            prefsEditor.putInt(VERSION, profile.optInt("version", 1));
							            // Committed before the fields below read the values back
							            // from prefs.
							            prefsEditor.commit();
							            // The fields on screen show the linked profile, so a save keeps it.
							            etFName.setText(myPrefs.getString(FNAME, null));
							            etLName.setText(myPrefs.getString(LNAME, null));
							            etEmail.setText(myPrefs.getString(EMAIL, null));
							            etTitle.setText(myPrefs.getString(JOBTITLE, null));
							            etCompany.setText(myPrefs.getString(COMPANY, null));
							            etPhone.setText(myPrefs.getString(PHONE, null));
							            etTwitter.setText(myPrefs.getString(TWITTER, null));
									} catch (JSONException ex) {
										ex.printStackTrace();
										showError();
									}
								} else {
									showError();
								}
							}
						}.execute();
					}
				}).setNegativeButton("Cancel", null).create().show();
				break;
			// With a picture already set, a dialog offers Change, Delete or Cancel; with none, the
			// picker opens directly.
			case R.id.profilePictureSelectButton:
				if(profilePictureUri != null){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    builder.setTitle(SyncEngine.localizeString(this, "Profile Picture"));
				    builder.setMessage(SyncEngine.localizeString(this, "You have already selected a profile picture. Would you like to pick a different picture, delete your picture, or cancel?"));
				    builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), 
				    		null);
				    builder.setNeutralButton(SyncEngine.localizeString(this, "Change"), 
				    		new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialogInterface, int i) {
									pickPicture();
								}
				    		});
				    builder.setPositiveButton(SyncEngine.localizeString(this, "Delete"), 
				    		new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialogInterface, int i) {
									// Deleting removes PROFILE_PICTURE at once, without waiting
									// for the action bar save, and restores the default photo.
									SyncEngine.deleteProfilePicture(MyProfile.this);
									profilePictureUri = null;
									getSharedPreferences("FM_Profile", Context.MODE_PRIVATE).edit().remove(PROFILE_PICTURE).commit();
									profilePictureButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),
								            R.drawable.defaultprofilephoto));
								}
				    		});
				    builder.show();
				}
				else{
					pickPicture();
				}
				break;
		}
	}
	
	/**
	 * The message concerns badge linking, and the link flow is its only caller.
	 */
	private void showError() {
		new AlertDialog.Builder(this).setTitle(SyncEngine.localizeString(this, "Error"))
		.setMessage(SyncEngine.localizeString(this, "Your badge could not be linked. Please re-check your settings and try again."))
		.setNegativeButton(SyncEngine.localizeString(this, "OK"), null).create().show();
	}

}
