/*
 * A single-method contract; field names which of the object's texts is wanted.
 */
package com.talnora.android.followme;

/**
 * A screen that shows a field of its object in the user's language, else the given value.
 */
public interface TranslationInterface {
	String getTranslation(String field, String defaultValue);
}
