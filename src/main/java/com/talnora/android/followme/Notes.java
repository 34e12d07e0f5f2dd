/*
 * Lays out the screen in code: an action bar above an EditText that takes the remaining height.
 * onCreate loads the saved note for the type and linkedId extras into the field. onPause writes
 * the field back, so the current text is saved every time the screen is left, including when
 * another screen covers it.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talnora.android.followme.fipcongress2013.R;

/**
 * The user's note on one item ("type" and "linkedId"), kept in UserDatabase when the screen is left.
 */
public class Notes extends TimedActivity {
	private String type;
	private String linkedId;
	EditText note;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getStringExtra("type");
		linkedId = getIntent().getStringExtra("linkedId");
		setTimedAction("Notes");
		setTimedId(linkedId);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ActionBar actionBar = new ActionBar(this);
		actionBar.setId(R.id.action_bar);
		actionBar.setTextColor(Color.WHITE);
		actionBar.setText(SyncEngine.localizeString(this, "Notes"));
		layout.addView(actionBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		note = new EditText(this);
		note.setGravity(Gravity.TOP);
		note.setHint(SyncEngine.localizeString(this, "Notes"));
		// A height of 0 with weight 1 makes the field fill all the space below the action bar.
		layout.addView(note, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		// With no saved row the field stays empty and shows its hint.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT note FROM notes WHERE type = ? AND linkedId = ?", new String[] { type, linkedId });
		if (c.moveToFirst()) {
			note.setText(c.getString(0));
		}
		c.close();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Deleting before inserting keeps at most one note per type and linkedId; an emptied field
		// is still stored, as an empty note.
		UserDatabase.getDatabase(this).delete("notes", "type = ? AND linkedId = ?", new String[] { type, linkedId });
		UserDatabase.getDatabase(this).execSQL("INSERT INTO notes (type, linkedId, note) VALUES (?, ?, ?)", new String[] { type, linkedId, note.getText().toString() });
	}
}
