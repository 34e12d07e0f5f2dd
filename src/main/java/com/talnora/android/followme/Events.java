/*
 * Shows scheduled sessions one day at a time, grouped under hour headers, with left and right
 * buttons to step between days and a search box that swaps the day view for matching sessions from
 * every day. onCreate reads the intent extras, then getDates builds the ordered days and their
 * captions, and setupAdapter fills the list for the day at selectionIndex, so getDates has to run
 * before setupAdapter, setupButtons or onClick. The fields calendars, captions and selectionIndex
 * are shared by all four. Each row is drawn by EventsListAdapter, whose star button toggles a
 * bookmark and warns about overlaps with the user's saved items. The static handleEventsAction
 * turns a type and track parameter into an intent for a track list, a track filter, or this
 * screen.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.fipcongress2013.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acts as the click listener for both day-stepping buttons; see onClick.
 */
public class Events extends TimedListActivity implements View.OnClickListener {
	/**
	 * Index into calendars and captions of the day on screen; it starts at 0, and setupButtons
	 * hides whichever button would move it out of range.
	 */
	int selectionIndex;
	private ImageButton leftButton;
	private ImageButton rightButton;
	View dateLayout;
	/**
	 * One calendar per distinct day in query order, with the caption for the same day at the same
	 * index in captions.
	 */
	ArrayList<Calendar> calendars;
	ArrayList<String> captions;
	/**
	 * dateFormatter makes day captions, hourFormatter the section headers (lowercased later, so
	 * "9AM" shows as "9am"), and timeFormatter the start and end times in rows; getDates sets all
	 * three to the show's time zone.
	 */
	SimpleDateFormat dateFormatter;
	SimpleDateFormat hourFormatter;
	SimpleDateFormat timeFormatter;
	/**
	 * Start times of the row being grouped and of the row before it, compared by
	 * isCurrentEventInNewHour during setupAdapter.
	 */
	Calendar currentSection;
	Calendar previousSection;
	EditText etSearchText;
	/**
	 * Extras of the launching intent; filterList and setupAdapter read "type" and "selectedTracks"
	 * from it.
	 */
	Bundle extras;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTimedAction("Events");
		setContentView(R.layout.events_list_new);
        dateLayout = findViewById(R.id.dateLayout);
        
        etSearchText = (EditText) findViewById(R.id.searchText);
        etSearchText.setHint(SyncEngine.localizeString(this, "Search"));
		etSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Re-runs the search after every edit, so each keystroke issues a new query.
				filterList(s);
			}
		});
	
		// The session_types object maps display names to type ids, so the loop searches it in
		// reverse: with {"Workshops":"3"} and type "3", the title becomes the localized
		// "Workshops".
		extras = getIntent().getExtras();
		if (extras!=null && extras.containsKey("type") && extras.getString("type")!=null) {
			String type = extras.getString("type");
			JSONObject sessionTypes = SyncEngine.getShowRecord(this).optJSONObject("session_types");
			String typeName = null;
			Iterator<String> types = sessionTypes.keys();
			while (types.hasNext()) {
				String currentType = types.next();
				if (sessionTypes.optString(currentType).equals(type)) {
					typeName = currentType; break;
				}
			}
			// Type "0" always gets the "Events" title, whatever the session_types lookup found.
			if (type.equals("0")) { typeName = "Events"; }
			ActionBar ab = (ActionBar)this.findViewById(R.id.action_bar); 
			ab.setText(SyncEngine.localizeString(this, typeName));
		}

        leftButton = (ImageButton) findViewById(R.id.leftButton);
        leftButton.setOnClickListener(this);
        
        rightButton = (ImageButton) findViewById(R.id.rightButton);
        rightButton.setOnClickListener(this);

		// Must come before setupAdapter, which indexes calendars and captions.
		getDates();
		
		setListAdapter(setupAdapter());
		// Rows are the maps built by createItem, so the "rowid" string is parsed back into the
		// long id that EventDetail receives.
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> session = (HashMap<String, String>) parent.getItemAtPosition(position);
				Intent intent = new Intent(Events.this, EventDetail.class);
				intent.putExtra("id", Long.parseLong(session.get("rowid")));
				startActivity(intent);
			}
		};
		getListView().setOnItemClickListener(listener);
	}
	
	/**
	 * Keeps only words longer than the show's minimum and makes one clause per word over location,
	 * description and title. The clauses are joined with OR, so a row matching any single word is
	 * listed. With no qualifying word, the normal day view comes back.
	 */
	void filterList(Editable s) {
		String constraint = s.toString();
		String[] words = constraint.split(" ");
		ArrayList<String> queryParts = new ArrayList();
		
		HashMap<String, String> selectedTracks = (HashMap<String, String>)this.extras.getSerializable("selectedTracks");
		String sessionType = this.extras.getString("type");
		Cursor c;
        StringBuilder finalQuery = new StringBuilder();

		for (String word: words) {
			// The comparison is strict: with the default of 2, "ab" is dropped and "abc" is kept.
			if (word.length() > SyncEngine.getShowRecord(this).optInt("eventsSearchMinWordLength", 2)) {
				// Doubling quotes keeps the word inside the SQL string literal, and uppercasing
				// matches the upper() applied to the columns; for example, "O'Neil" becomes
				// "O''NEIL".
				String safeWord = word.replaceAll("'", "''").toUpperCase(); // quote-escape			
				// Each %% prints a literal %, so LIKE matches the word anywhere in the text.
				queryParts.add(String.format("(upper(schedules.locationDescription) LIKE '%%%s%%' or upper(sessions.description) LIKE '%%%s%%' or upper(sessions.title) LIKE '%%%s%%')", safeWord, safeWord, safeWord));
			}
		}
        // With no usable word, the date bar and the current day's sectioned list are restored.
        if (queryParts.isEmpty()) {
            dateLayout.setVisibility(View.VISIBLE);
            setListAdapter(setupAdapter());
        } else {
            // Results can come from any day, so the date bar is hidden.
            dateLayout.setVisibility(View.GONE);
            ArrayList<String> tracks = new ArrayList<String>();
            for (String trackString: selectedTracks.values()) {
                if (trackString != null)
                    tracks.add(trackString);
            }
            // Because && binds tighter than ||, the type's cached schedules replace the track
            // result when it is null, or when it is empty and no track was chosen.
            Set<String> trackSessionsSet = FMDatabaseConveniences.schedulesMatchingTracks(this, tracks, sessionType);
            if (trackSessionsSet == null || trackSessionsSet.isEmpty() && tracks.isEmpty()) {
                trackSessionsSet = FMDatabaseConveniences.cachedSchedulesForSessionType(this, sessionType);
            }

        for (int index = 0; index < queryParts.size(); index++) {
            finalQuery.append(queryParts.get(index));
            if (index < queryParts.size() - 1) {
                finalQuery.append(" OR ");
            }
        }
		// A set's toString such as "[4, 9]" becomes "(4, 9)" for the IN clause; its closing
		// parenthesis lets the "AND" that follows need no space.
		String trackSessions = trackSessionsSet.toString().replace("[", "(").replace("]", ")");
        // Column order matches createItem: rowid 0, title 1, date 2, duration 3, rowColor 6. Rows
        // come sorted by date and then title.
        c = FMDatabase.getDatabase(Events.this).rawQuery(
            "SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, "
            + "schedules.locationDescription, sessions.title, schedules.rowColor FROM schedules "
            + "INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE "
            + "schedules.rowid IN " + trackSessions + "AND ("+finalQuery.toString()+") ORDER BY "
            + "schedules.date, upper(sessions.title)", null);
		ArrayList<HashMap<String, String>> eventsList = new ArrayList<HashMap<String, String>>();
		while (c.moveToNext()) {
			eventsList.add(createItem(c));
		}
		c.close();
        // Search results go into one flat adapter, with no hour sections.
        setListAdapter(new EventsListAdapter(eventsList));
        }
	}
	
	/**
	 * Chooses which schedules supply days: those of a booth, those of the selected tracks (or,
	 * with none, of the session type), or otherwise only schedules with no session type. Dates are
	 * stored in seconds and multiplied by 1000 to give milliseconds for Date.
	 */
	void getDates() {
		Cursor allDates;
		SQLiteDatabase db = FMDatabase.getDatabase(this) ;
		if (extras!=null && extras.containsKey("boothId")) {
			String boothId = Long.toString(extras.getLong("boothId"));
			allDates = db.rawQuery("SELECT DISTINCT date * 1000 FROM schedules INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid WHERE boothSchedules.boothId = ? ORDER BY schedules.date", new String[]{boothId});
		} else if (extras!=null && extras.containsKey("selectedTracks")) {
			HashMap<String, String> selectedTracks = (HashMap<String, String>)this.extras.getSerializable("selectedTracks");
			ArrayList<String> tracks = new ArrayList<String>();
			for (String trackString: selectedTracks.values()) {
				if (trackString != null)
					tracks.add(trackString);
			}
			// A null result becomes an empty set so the addAll below can add to it.
			Set<String> schedules = FMDatabaseConveniences.schedulesMatchingTracks(this, tracks, extras.getString("type"));
			if (schedules == null) {
				schedules = new HashSet<String>();
			} 
			// When no track was picked, every schedule of the session type counts.
			if (tracks.size() == 0 && extras.containsKey("type")) {
				Set<String> sessionTypeSchedules = FMDatabaseConveniences.cachedSchedulesForSessionType(this, extras.getString("type"));
				schedules.addAll(sessionTypeSchedules);
			} 
			// An empty set would make an empty IN list, so this branch uses every schedule
			// instead; otherwise "[4, 9]" becomes "4, 9".
			if (!schedules.isEmpty()) {
				String schedulesQuery = schedules.toString().replace("[", "").replace("]", "");
				allDates = db.rawQuery("SELECT date * 1000 FROM schedules WHERE rowid IN (" + schedulesQuery + ") ORDER BY date", null);
			} else {
				allDates = db.rawQuery("SELECT date * 1000 FROM schedules ORDER BY date", null);
			}
		} else {
			allDates = db.rawQuery("SELECT date * 1000 FROM schedules WHERE sessionType IS NULL ORDER BY date", null);
		}
		Calendar tempCal;

		calendars = new ArrayList<Calendar>();
		captions = new ArrayList<String>();

		// The caption pattern can be localized; the default "EEEE, MMMM d" gives a weekday, month
		// and day.
		dateFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "dateFormatString", "EEEE, MMMM d"));
		dateFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		hourFormatter = new SimpleDateFormat("ha");
		// The device's 24-hour setting chooses between the two localizable time patterns.
		if (android.text.format.DateFormat.is24HourFormat(this)) {
			timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "timeFormatString24", "HH:mm"));
		} else {
			timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "timeFormatString", "h:mm a"));
		}
					
		hourFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));

		// Each time goes through FMDatabase.floorDateToDay, so two times it maps to the same
		// instant make equal calendars, and contains keeps just the first. For example, sessions
		// at 9:00 and 14:30 floored to the same day add one entry, and the date-ordered query
		// keeps the list ascending.
		while (allDates.moveToNext()) {

			tempCal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			tempCal.setTime(FMDatabase.floorDateToDay(this, new Date(allDates.getLong(0))));
			if (!calendars.contains(tempCal)) {
				calendars.add(tempCal);
				captions.add(dateFormatter.format(tempCal.getTime()));
			}
		}
		// A booth or type without schedules has no days, and no caption.
		if (!captions.isEmpty()) {
			((TextView)findViewById(R.id.dateText)).setText(captions.get(selectionIndex));
		}
		allDates.close();
		setupButtons();
	}
	
	/**
	 * Hides the left button on the first day and the right one on the last, and shows each
	 * otherwise. With three days and index 1 both show; at index 2 only the left one does; with a
	 * single day both are hidden.
	 */
	void setupButtons() {
		if (selectionIndex == 0) {
			leftButton.setVisibility(View.INVISIBLE);
		}
		if (selectionIndex == (calendars.size() - 1)) {
			rightButton.setVisibility(View.INVISIBLE);
		}
		if (selectionIndex > 0) {
			leftButton.setVisibility(View.VISIBLE);
		}
		if (selectionIndex < calendars.size() - 1) {
			rightButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The first row always opens a section. After that only the hour of day is compared, so 9:05
	 * and 9:55 share a section while 9:55 and 10:00 do not.
	 */
	boolean isCurrentEventInNewHour() {
		if (previousSection == null) { return true; }
		if (currentSection.get(Calendar.HOUR_OF_DAY) != previousSection.get(Calendar.HOUR_OF_DAY)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Reads fixed column positions, so any cursor passed in needs rowid, title, date and duration
	 * at 0 to 3 and rowColor at 6. Values are stored as strings and parsed back by the adapters.
	 */
	HashMap<String, String> createItem(Cursor eventsOnDay) {
		HashMap<String, String> item = new HashMap<String, String>();
		
		item.put("rowid", Long.toString(eventsOnDay.getLong(0)));
		//  sessions.title
		item.put("title", eventsOnDay.getString(1));
		//  schedules.date
		item.put("date", Long.toString(eventsOnDay.getLong(2)));
		//  schedules.duration
		item.put("duration", Long.toString(eventsOnDay.getLong(3)));
		//schedules.rowColor
		item.put("color", Integer.toString(eventsOnDay.getInt(6)));
		return item;
	}
	
	/**
	 * Groups consecutive rows by hour. Rows must come in start-time order, or one hour can show up
	 * as several sections. A day with no rows, or no day at all, gives an adapter with no sections.
	 */
	SeparatedListAdapter setupAdapter() {
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		// With no days there is no caption to show, so the empty adapter is returned before
		// captions is read.
		if (calendars.isEmpty()) {
			return adapter;
		}
		ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
		Cursor eventsOnDay;
		
		String sessionType = this.extras.getString("type");
		HashMap<String, String> selectedTracks = (HashMap<String, String>)this.extras.getSerializable("selectedTracks");
		ArrayList<String> tracks = new ArrayList<String>();
		for (String trackString: selectedTracks.values()) {
			if (trackString != null)
				tracks.add(trackString);
		}
		// Fetches the selected day's schedules for the chosen tracks and session type.
		eventsOnDay = FMDatabaseConveniences.eventsOnDay(Events.this, calendars.get(selectionIndex).getTime(), tracks, sessionType, new ArrayList<String>());
				
		
		if (eventsOnDay.moveToFirst()) {
			//get current section (hour)
			currentSection = new GregorianCalendar(FMDatabase.getTimeZone(this));
			// Dates are in seconds; the multiplication by 1000 gives milliseconds.
			currentSection.setTime(new Date(eventsOnDay.getLong(2) * 1000)); 

			tempList.add(createItem(eventsOnDay));
			
			//current hour now previous hour (pre-move next step)
			previousSection = currentSection;
			
			// Each row closes the pending section when its hour differs, labelling it with the
			// previous row's hour. For rows at 9:00, 9:30 and 10:15, the 10:15 row closes "9am"
			// with two rows, and the call after the loop adds "10am" with one.
			while (eventsOnDay.moveToNext()) {
				//get current time
				currentSection = new GregorianCalendar(FMDatabase.getTimeZone(this));
				currentSection.setTime(new Date(eventsOnDay.getLong(2) * 1000));
				//is the current hour new?
				if (isCurrentEventInNewHour()) {
					//create section
					adapter.addSection(hourFormatter.format(previousSection.getTime()).toLowerCase(), new EventsListAdapter(tempList));
					 //restart temporary list to have the new hour set
					tempList = new ArrayList<HashMap<String, String>>();
				}
				//current hour now previous hour
				previousSection = currentSection;
				//add to the temporary list
				tempList.add(createItem(eventsOnDay));
			}
			//add last section
			adapter.addSection(hourFormatter.format(previousSection.getTime()).toLowerCase(), new EventsListAdapter(tempList));		
		}
		eventsOnDay.close();
		((TextView)findViewById(R.id.dateText)).setText(captions.get(selectionIndex));
		return adapter;
	}

	/**
	 * A flat list of createItem maps, used both for each hour section and for search results.
	 */
	private class EventsListAdapter extends BaseAdapter {

		Context ctx = Events.this;
		ArrayList<HashMap<String, String>> events;
		
		public EventsListAdapter(ArrayList<HashMap<String, String>> events){
			super();
			this.events = events;
		}
		
		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int position) {
			return events.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is the schedule rowid.
			return Long.parseLong(events.get(position).get("rowid"));
		}
		
		/**
		 * Sets the star icon from the stored bookmark state; it runs when a row is bound and again
		 * after each toggle.
		 */
		public void setUpButtons(final ImageView button, Long scheduleId) {
			if (UserDatabase.isScheduleBookmarked(ctx, scheduleId)) {
				Drawable d = ctx.getResources().getDrawable(R.drawable.favorite_selected);
				button.setImageDrawable(d);
			} else {
				Drawable d = ctx.getResources().getDrawable(R.drawable.favorite);
				button.setImageDrawable(d);
			}
		}
		
		/**
		 * Runs only while the schedule is not yet bookmarked, which is the moment the tap is about
		 * to add it. It compares the schedule against every saved item that is not deleted and has
		 * a positive date. Durations are in minutes, so multiplying by 60 gives seconds.
		 */
		public void eventConflictCheck (Context ctx, long scheduleId){
			if (!UserDatabase.isScheduleBookmarked(ctx, scheduleId)){
				SimpleDateFormat timeFormatter;
				if (DateFormat.is24HourFormat(ctx)) {
					timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(ctx, "timeFormatString24", "HH:mm"));
				} else {
					timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(ctx, "timeFormatString", "h:mm a"));
				}
				timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
				Cursor savedEvent = UserDatabase.getDatabase(ctx).rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted <> 1) AND date >0", null);
				Cursor event = FMDatabase.getDatabase(ctx).rawQuery("SELECT date, duration FROM schedules WHERE schedules.rowid=?", new String[] {Long.toString(scheduleId)});
				// With no matching schedule or no saved item there is nothing to compare, and no
				// warning appears.
				if (event.moveToFirst() && savedEvent.moveToFirst()){
					long newEventStartTime = event.getLong(event.getColumnIndex("date"));
					long newEventEndTime = newEventStartTime + event.getLong(event.getColumnIndex("duration")) * 60;
					while (savedEvent.isAfterLast() == false){
						long savedEventStartTime = savedEvent.getLong(savedEvent.getColumnIndex("date"));
						long savedEventEndTime = savedEventStartTime + savedEvent.getLong(savedEvent.getColumnIndex("duration")) * 60;
											
						// Overlap test for half-open intervals: a new 10:00 to 10:30 session
						// overlaps a saved one from 10:20 to 11:00, but not one that starts at
						// 10:30. Each overlapping saved item shows its own toast.
						if (newEventStartTime < savedEventEndTime && savedEventStartTime < newEventEndTime){
							GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
							cal.setTime(new Date(savedEventStartTime * 1000));
							Date start = cal.getTime();
							cal.setTime(new Date(savedEventEndTime * 1000));
							Date end = cal.getTime();
							String name;
							// A saved item with an empty name is called "an event".
							if (savedEvent.getString(2).length() == 0){
								name = "an event";
							}
							else{
								name = savedEvent.getString(2);
							}
							String message = "Your Schedule already contains " + name + " between " + timeFormatter.format(start) + " and " + timeFormatter.format(end) ;
							Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
						}
						savedEvent.moveToNext();
					}
				}
				event.close();
				savedEvent.close();
			}
		}

		/**
		 * New rows come from ListUtils.getListLayout and get a fresh holder; the tag set near the
		 * end lets recycled rows take their holder back.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			HashMap<String, String> event = events.get(position);
			ListViewHolder holder;
			long scheduleId = Long.parseLong(event.get("rowid"));
			if (convertView == null) {
				holder = new ListViewHolder();
        convertView = ListUtils.getListLayout(ctx);
        holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
        holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
        holder.listImage = (ImageView) convertView.findViewById(R.id.button);
        holder.adornmentPdf = (ImageView)convertView.findViewById(R.id.adornmentPdf);
        holder.adornmentVideo = (ImageView)convertView.findViewById(R.id.adornmentVideo);
			} else {
				holder = (ListViewHolder)convertView.getTag();
			}
			
			final ImageView button = holder.listImage;
			button.setVisibility(View.VISIBLE);
			setUpButtons(button, scheduleId);
			
			/* Button boundary hit target trick:*/
			
			final View parent = (View) button.getParent();  // button: the view you want to enlarge hit area
			if (parent != null) {
			    parent.post( new Runnable() {
			        public void run() {
			            final Rect r = new Rect();
			            button.getHitRect(r);
			            r.right += 7;
			            r.left -= 7;
			            parent.setTouchDelegate( new TouchDelegate( r , button) );
			        }
			    });
			}
			/* End trick */
			
			button.setOnClickListener(new View.OnClickListener() {
				// The conflict check runs before the toggle because it only acts while the
				// schedule is still unbookmarked. The icon is then refreshed, and when any friend
				// shares schedules, a schedule sync timer is set.
				public void onClick(View view) {
					eventConflictCheck(ctx, scheduleId);
					
					UserDatabase.toggleScheduleBookmark(ctx, scheduleId);

					setUpButtons(button, scheduleId);
					
					if (UserDatabase.queryHasResults(ctx, "SELECT rowid FROM friends WHERE shareSchedule = 1", null)) {
						SyncEngine.setScheduleUpdateTimer(ctx);
					}
				}
			});
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams();
			// A rule value of 0 removes vertical centering, so the title sits above the caption.
			params.addRule(RelativeLayout.CENTER_VERTICAL,0);
			holder.listTitle.setLayoutParams(params);
			
			
			holder.listTitle.setText(event.get("title"));
			// Start and end are built from seconds and minutes: a 45-minute duration adds 45 × 60
			// × 1000 = 2,700,000 ms to the start.
			Date startDate = (new Date(Long.parseLong(event.get("date")) * 1000));
			holder.listCaption.setText(timeFormatter.format(startDate) + " - " + timeFormatter.format(new Date((Long.parseLong(event.get("date")) * 1000) + Long.parseLong(event.get("duration")) * 1000 * 60)));
			holder.listCaption.setVisibility(View.VISIBLE);
			
			// 0xffffffff (opaque white) gets the default, clear background, also on a recycled row.
			// Any other value gets full alpha; for example, 0x336699 becomes 0xff336699.
			if(Integer.parseInt(event.get("color"))!= 0xffffffff){
				convertView.setBackgroundColor(0xff000000 | Integer.parseInt(event.get("color")));
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			
			// check if there are handouts associated with this event, and show a document icon if so
			if(FMDatabase.queryHasResults(ctx, "SELECT sessionHandouts.rowid FROM sessionHandouts INNER JOIN sessions ON sessions.rowid = sessionHandouts.sessionId INNER JOIN schedules ON schedules.sessionId = sessions.rowid WHERE schedules.rowid = ?", new String[] {Long.toString(scheduleId)})){
				holder.adornmentPdf.setVisibility(View.VISIBLE);
				holder.adornmentPdf.setImageResource(R.drawable.icon_document);
			} else {
				holder.adornmentPdf.setVisibility(View.GONE);
			}
			// Storing the holder here also covers new rows, whose holder was not yet tagged.
			convertView.setTag(holder);
			convertView.invalidate();
			convertView.setPadding(0, 0, 0, 5);
			return convertView;
		}
	}

	/**
	 * Steps one day back or forward and rebuilds the list and buttons; the ends stay in range
	 * because setupButtons hides the button that would leave them.
	 */
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.leftButton:
				selectionIndex = selectionIndex - 1;
				setListAdapter(setupAdapter());
				setupButtons();
				break;
			case R.id.rightButton:
				selectionIndex = selectionIndex + 1;
				setListAdapter(setupAdapter());
				setupButtons();
				break;
		}
	}

	/**
	 * Turns the "type" parameter into a type id through session_types. A missing parameter gives
	 * "0", and a name that is not in the map gives org.json's empty string. A "track" parameter is
	 * preselected as a track keyed by itself.
	 */
	public static Intent handleEventsAction(final Context ctx, HashMap<String, String> parameters) {
		String typeId; 
    
    if (parameters.containsKey("type")) {
      typeId = SyncEngine.getShowRecord(ctx).optJSONObject("session_types").optString(parameters.get("type"));
    } else {
      typeId = "0";
    }
    HashMap<String, String> selectedTracks = new HashMap();
    if (parameters.containsKey("track")){
    	selectedTracks.put(parameters.get("track"), parameters.get("track"));
    }
    	
		int tracks;
		int trackTypes;
		// Counts the distinct tracks and, through GROUP BY trackType, the number of track types
		// linked to this type's sessions; for type "0", sessions with a negative typeId also
		// count.
		if (typeId.equals("0")) { // default session type
			String queryString =  "SELECT DISTINCT tracks.rowid FROM tracks" +
				" INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid" + 
				" INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId" +
				" WHERE sessions.typeId < 0 OR sessions.typeId = ?";
			Cursor count = FMDatabase.getDatabase(ctx).rawQuery(queryString, new String[]{typeId});
			tracks = count.getCount();
			count.close();
			queryString =  "SELECT DISTINCT tracks.rowid FROM tracks" +
					" INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid" + 
					" INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId" +
					" WHERE sessions.typeId < 0 OR sessions.typeId = ? GROUP BY trackType";
			count = FMDatabase.getDatabase(ctx).rawQuery(queryString, new String[]{typeId});
			trackTypes = count.getCount();
			count.close();
		} else {
			String queryString =  "SELECT DISTINCT tracks.rowid FROM tracks" +
					" INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid" + 
					" INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId" +
					" WHERE sessions.typeId = ?";
			Cursor count = FMDatabase.getDatabase(ctx).rawQuery(queryString, new String[]{typeId});
			tracks = count.getCount();
			count.close();
			queryString =  "SELECT DISTINCT tracks.rowid FROM tracks" +
					" INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid" + 
					" INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId" +
					" WHERE sessions.typeId = ? GROUP BY trackType";
			count = FMDatabase.getDatabase(ctx).rawQuery(queryString, new String[]{typeId});
			trackTypes = count.getCount();
			count.close();
		}
		
		// Routing applies only when no track was preselected. With one track type: one track that
		// covers all of the type's schedules is preselected, and otherwise the track list opens.
		// Tracks of several types open the filter screen, and no tracks at all lead straight to
		// this screen.
		if (selectedTracks.size() == 0) {
			if (trackTypes == 1 && tracks > 0) {
				// With a single track, skip the track list if that track covers every schedule of this session type
				if (tracks == 1) {
					Set<String> scheduleIds = new HashSet();
					Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid FROM schedules INNER JOIN sessions on " + 
						"sessions.rowid = schedules.sessionId WHERE sessions.typeId = ?", new String[]{typeId});
					while (c.moveToNext()) {
						scheduleIds.add(c.getString(0));
					}
					c.close();
							
					// The default type's one track may hold only sessions of a negative type, as
					// the count above allows.
					String negativeTypes = typeId.equals("0") ? "sessions.typeId < 0 OR " : "";
					String queryString =  "SELECT tracks.serverId FROM tracks" +
						" INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid" + 
						" INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId" +
						" WHERE " + negativeTypes + "sessions.typeId = ?";
					c = FMDatabase.getDatabase(ctx).rawQuery(queryString, new String[]{typeId});
					// A count of 1 came from a query with the same conditions, so there is a first
					// row here.
					c.moveToFirst();
					ArrayList<String> tracksList = new ArrayList();
					tracksList.add(c.getString(0));
					
					Set<String> sessionList = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tracksList, typeId);											
					// For example, if the type has schedules {1, 2, 3}, a track covering all three
					// is preselected, while one covering {1, 2} sends the user to the track list.
					if (sessionList.containsAll(scheduleIds)) {
						selectedTracks.put(c.getString(0), c.getString(0));
					} else {
						c.close();
						Intent intent = new Intent(ctx, TracksListActivity.class);
						intent.putExtra("type", typeId);
						c = FMDatabase.getDatabase(ctx).rawQuery("SELECT trackType FROM tracks" +
								" INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid" + 
								" INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId" +
								" WHERE " + negativeTypes + "sessions.typeId = ?", new String[]{typeId});
						// A null trackType is passed as "track".
						if (c.moveToFirst()) {
							if (!c.isNull(0)) {
								intent.putExtra("trackType", c.getString(0));
							} else  {
								intent.putExtra("trackType", "track");
							}
								
							intent.putExtra("singleTrack", true);								
						}
						c.close();
						
						return intent;
					}
						
					c.close();
				}
				else {
					Intent intent = new Intent(ctx, TracksListActivity.class);
					intent.putExtra("type", typeId);
					Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT trackType FROM tracks" +
							" INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid" + 
							" INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId" +
							" WHERE sessions.typeId = ?", new String[]{typeId});
					if (c.moveToFirst()) {
						if (!c.isNull(0)) {
							intent.putExtra("trackType", c.getString(0));
						} else  {
							intent.putExtra("trackType", "track");
						}
												
						intent.putExtra("singleTrack", true);								
					}
					c.close();
							
					return intent;
				}
			}
			else if (tracks > 0) { // tracks of several types go to the filter screen
				Intent intent = new Intent(ctx, TracksFilterActivity.class);
				intent.putExtra("type", typeId);
				return intent;
			}
		}

		// Reached with tracks preselected, or when no routing branch applied; selectedTracks may
		// be empty.
		Intent intent = new Intent(ctx, Events.class);
		intent.putExtra("selectedTracks", selectedTracks);
    	intent.putExtra("type", typeId);
		return intent;
	}
}
