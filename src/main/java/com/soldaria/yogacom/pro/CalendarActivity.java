/*
 * Shows one month of training days in a grid, together with a quote of the day and the total
 * training time logged for that month. onCreate finds the views, builds the weekday header, loads
 * the quotes from a plist asset chosen by the stored language, and sets up the listeners. onResume
 * then fills mDays from YogaCalendar and passes it through updateAdapter. All handlers share
 * mDays, currentSelection and calendar: the month arrows move calendar and refill mDays, a grid
 * tap selects a day, and every refresh resets the selection and recomputes the total.
 */
package com.soldaria.yogacom.pro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.adapters.CalendarAdapter;
import com.soldaria.yogacom.pro.beans.Day;
import com.soldaria.yogacom.pro.beans.ProgramLog;
import com.soldaria.yogacom.pro.beans.Quote;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.parsers.plist.PListXMLHandler;
import com.soldaria.yogacom.pro.parsers.plist.PListXMLParser;
import com.soldaria.yogacom.pro.util.YogaCalendar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class CalendarActivity extends TrackedActivity {

	private static final String TAG = CalendarActivity.class.getSimpleName(); 
	private static final String DAY = "day";
	private static final String MONTH = "month";
	private static final String YEAR = "year";
	
	private YogaCalendar calendar;
	private CalendarAdapter calendarAdapter;
	private GridView mGrid;
	private TextView mMonthName;
	private ImageView mPrevMonth;
	private ImageView mNextMonth;
	private ImageView mShareQuote;
	private TextView mQuote;
	private TextView mQuoteAuthor;
	private DBHelper dbHelper;
	private TextView mTotalTime;
	
	private List<Quote> mQuotes = new ArrayList<Quote>();
	private Quote currentQuote;
	
	/**
	 * -1 means no cell is selected; any other value is an index into mDays.
	 */
	private int currentSelection = -1;	
	/**
	 * Backing list for the grid. updateAdapter copies it into the adapter in order, so a click
	 * position indexes it directly.
	 */
	private List<Day> mDays = new ArrayList<Day>();
	private List<String> mDaysNames;
	private LinearLayout mDaysLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		
		dbHelper = DBHelper.getInstance(this);
		calendar = new YogaCalendar(this);
		mGrid = (GridView) findViewById(R.id.grid);
		mDaysLayout = (LinearLayout) findViewById(R.id.weekDays);
		mMonthName = (TextView) findViewById(R.id.monthName);
		mPrevMonth = (ImageView) findViewById(R.id.prevMonth);
		mNextMonth = (ImageView) findViewById(R.id.nextMonth);
		mShareQuote = (ImageView) findViewById(R.id.shareQuoteImg);
		mQuote = (TextView) findViewById(R.id.quote);
		mQuoteAuthor = (TextView) findViewById(R.id.quoteAuthor);
		mTotalTime = (TextView) findViewById(R.id.totalTime);
		calendarAdapter = new CalendarAdapter(this);
		mGrid.setAdapter(calendarAdapter);
		mDaysNames = Arrays.asList(getResources().getStringArray(R.array.week_days));
		mMonthName.setText(calendar.getCurrentMonthName() + " " + calendar.getCurrentYear());
		
		// Each name in the week_days array gets a label with weight 1, so the header row is split
		// evenly above the grid columns.
		for(String text : mDaysNames){
			TextView tvDayname = new TextView(this);
			tvDayname.setText(text);
			tvDayname.setTextColor(Color.WHITE);
			tvDayname.setGravity(Gravity.CENTER);
			tvDayname.setTextSize(11f);
			tvDayname.setTypeface(null, Typeface.BOLD);
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llParams.weight = 1f;
			tvDayname.setLayoutParams(llParams);
			mDaysLayout.addView(tvDayname);
		}
				
		mGrid.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A training day opens its log screen, and the day is still selected below, so one
				// tap does both.
				Day day = mDays.get(position);
				if (day.isTrainingDay()){
					Intent intent = new Intent(CalendarActivity.this, ProgramLogActivity.class);
					// Calendar.MONTH is zero-based, so January is sent as 0.
					intent.putExtra(MONTH, day.getDate().get(Calendar.MONTH));
					intent.putExtra(DAY, day.getDate().get(Calendar.DAY_OF_MONTH));
					intent.putExtra(YEAR, day.getDate().get(Calendar.YEAR));
					startActivity(intent);						
				}
				
				// Tapping the cell that is already selected changes nothing. Otherwise only the
				// model flag of the previous Day is cleared, and the quote switches to the tapped
				// day.
				if(currentSelection != position){
					day.setSelected(true);
					view.setSelected(true);
					
					if(currentSelection != -1){
						mDays.get(currentSelection).setSelected(false);
					}					
					currentSelection = position;
					updateQoute(day.getDayOfMonth());
				}
			}
		});
		
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;		
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// With no stored language the value is "en", which opens quotes_en.plist.
			String lang = preferences.getString("lang", "en");  
			bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open(String.format("quotes_%s.plist", lang))));
			String temp;
			// readLine strips line breaks, so the whole plist is joined onto one line. After an
			// IOException the builder may be empty or partial, and parsing still runs on it.
			while ((temp = bufferedReader.readLine()) != null) {
				stringBuilder.append(temp);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(bufferedReader != null){
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		try {
			PListXMLParser parser = new PListXMLParser();
			PListXMLHandler handler = new PListXMLHandler();
			parser.setHandler(handler);
			parser.parse(stringBuilder.toString());
			
			// Each element of the "root" array is cast to a Dict and turned into a Quote, keeping
			// the file order.
			for(Object o : handler.getPlist().getRootDictionary().getConfigurationArray("root")){
				PListXMLHandler.PList.Dict dict = (PListXMLHandler.PList.Dict) o;
				if(dict == null){			
					return;
				}			
				Quote quote = Quote.initWithDict(dict);
				mQuotes.add(quote);
			}
		} catch (Exception e) {
			// parser errors are passed on unchanged, without wrapping
			throw CalendarActivity.<RuntimeException>throwUnchecked(e);
		}
				
		mPrevMonth.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Both arrows replace the contents of mDays in place, so the list that the click
				// listener indexes stays the same object.
				mDays.clear();
				mDays.addAll(calendar.getPrevMonth());
				updateAdapter(mDays);
				mMonthName.setText(calendar.getCurrentMonthName() + " " + calendar.getCurrentYear());
				// After a month change the quote is the one for day 1 of the month now shown.
				updateQoute(1);
			}
		});
		
		mNextMonth.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				mDays.clear();
				mDays.addAll(calendar.getNextMonth());
				updateAdapter(mDays);
				mMonthName.setText(calendar.getCurrentMonthName() + " " + calendar.getCurrentYear());
				updateQoute(1);
			}
		});
		
		mShareQuote.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CalendarActivity.this, FacebookPostActivity.class);
				// currentQuote is set only by updateQoute, and only when at least one quote was
				// loaded.
				intent.putExtra("message", "\"" + currentQuote.getQuote() + "\" " + currentQuote.getAuthor());
				startActivity(intent);
			}
		});
		updateQoute(calendar.getTodayDay());
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The month is reloaded on every resume, so the grid, the selection and the total reflect
		// the current calendar state after returning from another screen.
		mDays.clear();
		mDays.addAll(calendar.getMonthDays());
		updateAdapter(mDays);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void setSelected(){
		// The stored index may come from a longer previous list, so it is bounds-checked before it
		// is cleared.
		if(currentSelection != -1 && currentSelection < mDays.size()){
			mDays.get(currentSelection).setSelected(false);
		}		
		// The selection is placed at the index given by getFirstDayOfMonth, without checking it
		// against mDays.
		currentSelection = calendar.getFirstDayOfMonth();
		mDays.get(calendar.getFirstDayOfMonth()).setSelected(true);		
	}
	
	private void updateAdapter(List<Day> days){
		// The adapter is refilled with every Day before notifyDataSetChanged, and the total time
		// is recomputed for the month calendar now points at.
		calendarAdapter.clear();
		for(Day day : days){
			calendarAdapter.addItem(day);
		}
		calendarAdapter.notifyDataSetChanged();
		setSelected();
		mTotalTime.setText(getTotalTime());
	}
	
	private void updateQoute(int currentDay){
		// The milliseconds are divided down to whole days since the epoch, and that day count
		// modulo the number of quotes picks the quote. For example, day 19000 with 50 quotes gives
		// index 0, and the next day gives index 1.
		long dateInMillis = calendar.getMillis(currentDay);
		if(mQuotes != null && mQuotes.size() > 0){
			// one quote per day, cycling through the list
			int postion = (int)(dateInMillis / 1000 / 60 / 60 / 24) % mQuotes.size();
			Quote quote = mQuotes.get(postion);
			currentQuote = quote;
			mQuote.setText(quote.getQuote());
			mQuoteAuthor.setText(quote.getAuthor());
		}
	}
	
	private String getTotalTime(){
		String time = null;		
		// Only logs whose year and month match the month calendar is showing are added up;
		// durations are in minutes.
		List<ProgramLog> logList = dbHelper.getTrainingLog();
		int duration = 0;
		for(ProgramLog log : logList){
			if(log.getCalendarDate().get(Calendar.YEAR) == calendar.getCurrentYear()
			&& log.getCalendarDate().get(Calendar.MONTH) == calendar.getCurrentMonth()){
				duration += log.getDuration();
			}
		}
		// Worked example: 90 gives "1 Hours 30 Min", and 1500 gives 25 hours, shown as "1 Days 1
		// Hours 0 Min". In both cases the minutes part is duration % 60.
		if(duration < 60){
			time = duration + " " + getString(R.string.Min);
		} else {
			long hours = duration / 60;
			if(hours < 24){
				time = hours + " " + getString(R.string.Hours) + " " + duration % 60 + " " + getString(R.string.Min);
			} else {
				long days = hours / 24;
				time = days + " " + getString(R.string.Days) + " " + hours % 24 + " " + getString(R.string.Hours) + " " + duration % 60 + " " + getString(R.string.Min);
			}			
		}	
		return time;
	}

	/**
	 * T is inferred as RuntimeException at the call site, so a checked exception can be rethrown
	 * without being declared. The RuntimeException return type lets the caller write "throw", even
	 * though this method never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
