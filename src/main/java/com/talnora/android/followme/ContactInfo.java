/*
 * Immutable holder of one contact's display name, email and phone, filled by
 * ContactAbstractor.loadContact.
 */
package com.talnora.android.followme;

/**
 * The name, email and phone of one contact; each may be null.
 */
public class ContactInfo {
	private final String displayName;
	private final String emailAddress;
	private final String phoneNumber;

	public ContactInfo(String displayName, String emailAddress, String phoneNumber) {
		// Stores the values as given, with no checks.
		this.displayName = displayName;
		this.emailAddress = emailAddress;
		this.phoneNumber = phoneNumber;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
