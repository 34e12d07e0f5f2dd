/*
 * Builds the pick-contact intent and, from the Uri the picker returns, reads the contact's id and
 * display name. It then looks up the first email row and the first phone row for that id. Each
 * cursor is closed before the next query, and any value not found stays null in the returned
 * ContactInfo.
 */
package com.talnora.android.followme;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Picks a contact from the device's contacts and reads its name, email and phone.
 */
public class ContactAbstractor {
	/**
	 * A single shared instance; the class holds no state of its own.
	 */
	private static final ContactAbstractor instance = new ContactAbstractor();

	public static ContactAbstractor getInstance() {
		return instance;
	}

	public Intent getPickContactIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	public ContactInfo loadContact(ContentResolver resolver, Uri contactUri) {
		String id = null;
		String name = null;
		Cursor contact = resolver.query(contactUri, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		// The query may return null, and it may return no row; in either case id and name stay
		// null.
		if (contact != null) {
			if (contact.moveToFirst()) {
				id = contact.getString(0);
				name = contact.getString(1);
			}
			contact.close();
		}
		// Email and phone are looked up by the id read above. If no contact row was found, both
		// come back null without a query.
		return new ContactInfo(name,
				firstValue(resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.CONTACT_ID, id),
				firstValue(resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id));
	}

	private static String firstValue(ContentResolver resolver, Uri table, String column, String contactColumn, String contactId) {
		if (contactId == null) {
			return null;
		}
		String value = null;
		// The contact id is bound as an argument. No sort order is given, so with several rows the
		// first row the provider returns wins.
		Cursor c = resolver.query(table, new String[] { column }, contactColumn + " = ?", new String[] { contactId }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				value = c.getString(0);
			}
			c.close();
		}
		return value;
	}
}
