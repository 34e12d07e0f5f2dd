/*
 * Tests the profile editor: which field combinations it accepts on save, how saved values come
 * back, picking and deleting a picture, importing a contact, and opening the privacy policy.
 * Saving is triggered by tapping the action bar at offset 470; afterwards a finishing activity
 * means the save succeeded, while a dialog titled Your Profile means it was refused. Saved values
 * are read back from the FM_Profile preferences, and a nested ContentProvider answers the queries
 * the contact import makes.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.talnora.android.followme.fipcongress2013.R;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

	/** The device's contacts, as much of them as a picked contact needs: one contact, Mary Ann Smith. */
	public static class Contacts extends ContentProvider {
		/**
		 * Rows are built in the column order the caller's projection is expected to use. Any query
		 * not matched below gets an empty cursor with the requested columns.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(projection);
			// Matches on a path prefix, so any URI under /contacts/7 returns the id and name row.
			if (uri.getPath().startsWith("/contacts/7")) {
				c.addRow(new Object[] { "7", "Mary Ann Smith" });
			} else if (uri.getPath().endsWith("emails") && args[0].equals("7")) {
				c.addRow(new Object[] { "mary@smith.example" });
			} else if (uri.getPath().endsWith("phones") && args[0].equals("7")) {
				c.addRow(new Object[] { "555 77" });
			}
			return c;
		}

		/**
		 * Only query holds data; the rest of the provider contract returns neutral values.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The preference file the profile screen saves into.
	 */
	private static SharedPreferences profile() {
		return Show.ctx().getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	@Test
	public void savesACompleteProfileAndRefusesAnIncompleteOne() {
		MyProfile screen = Robolectric.buildActivity(MyProfile.class).setup().get();
		ActionBar bar = (ActionBar) screen.findViewById(R.id.action_bar);
		// With every field empty, the save must be refused, showing the dialog and setting an
		// error on the first name field.
		Show.tap(bar, 470);
		assertFalse(screen.isFinishing());
		assertEquals("Your Profile", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNotNull(((EditText) screen.findViewById(R.id.etfirstname)).getError());

		// First name, last name and company together are enough to save, and the first name error
		// clears once that field has text.
		type(screen, R.id.etfirstname, "Ann");
		type(screen, R.id.lastname, "Adams");
		type(screen, R.id.company, "Uni Lyon");
		assertNull(((EditText) screen.findViewById(R.id.etfirstname)).getError());
		Show.tap(bar, 470);
		assertTrue(screen.isFinishing());
		assertEquals("Adams", profile().getString("FM_Last_Name", null));
		assertEquals("Uni Lyon", profile().getString("FM_Company", null));

		// A new screen must read the saved preferences back into its fields.
		MyProfile again = Robolectric.buildActivity(MyProfile.class).setup().get();
		assertEquals("Ann", ((EditText) again.findViewById(R.id.etfirstname)).getText().toString());
	}

	@Test
	public void withLeadsOnAPhoneAloneIsNoCompleteProfile() throws Exception {
		// With the leads feature on, a phone number alone is still refused; first and last name
		// then suffice without a company.
		Show.record("{\"features\":{\"leads\":true}}");
		MyProfile screen = Robolectric.buildActivity(MyProfile.class).setup().get();
		type(screen, R.id.phone, "555 12");
		Show.tap((ActionBar) screen.findViewById(R.id.action_bar), 470);
		assertFalse(screen.isFinishing());
		type(screen, R.id.etfirstname, "Ann");
		type(screen, R.id.lastname, "Adams");
		Show.tap((ActionBar) screen.findViewById(R.id.action_bar), 470);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void picksAndDeletesAPicture() {
		MyProfile screen = Robolectric.buildActivity(MyProfile.class).setup().get();
		screen.findViewById(R.id.profilePictureSelectButton).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		Uri picture = Uri.parse("content://media/internal/images/media/3");
		// Registers bytes for the picture URI so the screen can open the chosen content.
		shadowOf(screen.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		// Delivers the pick result to the screen; the positive answer accepts the picture, and the
		// save stores its URI string.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		Show.answer(DialogInterface.BUTTON_POSITIVE);
		type(screen, R.id.etfirstname, "Ann");
		type(screen, R.id.lastname, "Adams");
		Show.tap((ActionBar) screen.findViewById(R.id.action_bar), 470);
		assertEquals(picture.toString(), profile().getString("FM_Profile_Picture", null));

		MyProfile again = Robolectric.buildActivity(MyProfile.class).setup().get();
		// With a picture already saved, the same button asks to delete it, and the positive answer
		// removes the preference key.
		again.findViewById(R.id.profilePictureSelectButton).performClick();
		Show.answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(profile().getString("FM_Profile_Picture", null));
	}

	@Test
	public void importsAContactAndLinksThePrivacyPolicy() throws Exception {
		Show.record("{\"privacy_policy_url\":\"http://show.example/privacy\"}");
		// Registers the nested provider under the contacts authority so the import's queries reach
		// it.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		MyProfile screen = Robolectric.buildActivity(MyProfile.class).setup().get();
		screen.findViewById(R.id.import_btn).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		// Returning contact 7 fills the fields: the first word of the display name becomes the
		// first name and the second word fills the last name field.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		assertEquals("Mary", ((EditText) screen.findViewById(R.id.etfirstname)).getText().toString());
		assertEquals("Ann", ((EditText) screen.findViewById(R.id.lastname)).getText().toString());
		assertEquals("mary@smith.example", ((EditText) screen.findViewById(R.id.email)).getText().toString());
		assertEquals("555 77", ((EditText) screen.findViewById(R.id.phone)).getText().toString());

		screen.findViewById(R.id.privacyPolicy).performClick();
		// The policy URL is opened through the application, so its intent is taken from the
		// application's shadow, not the activity's.
		Intent privacy = shadowOf(screen.getApplication()).getNextStartedActivity();
		assertEquals("http://show.example/privacy", privacy.getDataString());
	}
}
