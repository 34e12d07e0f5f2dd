/*
 * Lays out the screen in code: an action bar above a scroll view of question labels, each followed
 * by a text field. For each surveyId in the "surveys" extra it reads that survey's questions in
 * sortOrder. It fills any answer already saved for the same question and otherId. answers keeps
 * the fields, and onPause writes each one back as one row per question.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The questions of the intent's surveys, each answered in a text field; the answers are kept in
 * UserDatabase with the intent's otherId (the lead's badge) when the screen is left.
 */
public class SurveyActivity extends TimedActivity {
	private String otherId;
	/** One field per question, tagged with the question's serverId. */
	final List<EditText> answers = new ArrayList<EditText>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		otherId = getIntent().getStringExtra("otherId");
		setTimedAction("Survey");
		setTimedId(otherId);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ActionBar actionBar = new ActionBar(this);
		actionBar.setId(R.id.action_bar);
		actionBar.setTextColor(Color.WHITE);
		actionBar.setText(SyncEngine.localizeString(this, "Survey"));
		layout.addView(actionBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout questions = new LinearLayout(this);
		questions.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(questions);
		// A height of 0 with weight 1 lets the scroll view take all the space below the action
		// bar.
		layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		// The "surveys" extra must be present; questions are grouped by survey, in the order of
		// that list.
		for (String survey : getIntent().getStringArrayListExtra("surveys")) {
			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT serverId, question FROM surveyQuestions WHERE surveyId = ? ORDER BY sortOrder", new String[] { survey });
			while (c.moveToNext()) {
				TextView question = new TextView(this);
				question.setText(c.getString(1));
				questions.addView(question);
				EditText answer = new EditText(this);
				answer.setTag(c.getString(0));
				// Each question makes its own lookup, keyed by question serverId and otherId.
				Cursor saved = UserDatabase.getDatabase(this).rawQuery("SELECT answer FROM surveyAnswers WHERE questionServerId = ? AND otherId = ?", new String[] { c.getString(0), otherId });
				if (saved.moveToFirst()) {
					answer.setText(saved.getString(0));
				}
				saved.close();
				questions.addView(answer);
				answers.add(answer);
			}
			c.close();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (EditText answer : answers) {
			String[] key = new String[] { (String) answer.getTag(), otherId };
			// Deleting before inserting keeps one answer per question and otherId; every field,
			// empty or not, is saved on every pause.
			UserDatabase.getDatabase(this).delete("surveyAnswers", "questionServerId = ? AND otherId = ?", key);
			UserDatabase.getDatabase(this).execSQL("INSERT INTO surveyAnswers (questionServerId, otherId, answer) VALUES (?, ?, ?)",
					new String[] { key[0], otherId, answer.getText().toString() });
		}
	}
}
