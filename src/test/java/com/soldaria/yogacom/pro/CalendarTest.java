/*
 * Exercises the calendar screen, reached from the Dashboard menu of a new profile. Each test
 * writes training-log entries straight into the database, then opens the screen and reads its grid
 * cells through the adapter. Cell positions are computed from this month's first day, in the same
 * way as the Sunday-first grid. The checks cover backgrounds and training marks, the month title,
 * navigation, the month total, the quote for a tapped day, a training day's log with deletion, and
 * the fill to whole weeks over 13 months.
 */
package com.soldaria.yogacom.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.soldaria.yogacom.pro.beans.ProgramLog;
import com.soldaria.yogacom.pro.db.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Calendar: the month, training days, total time, quotes and a day's training log. */
public class CalendarTest extends AppTest {

	/**
	 * JUnit builds a new instance for every test, so today and first are taken when that test
	 * starts.
	 */
	private final Calendar today = Calendar.getInstance();
	/**
	 * Midnight of the first day of the current month, the same day YogaCalendar starts on.
	 */
	private final Calendar first = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);

	/** A log entry as the training saves it. */
	private void log(Calendar when, String name, String level, int minutes) {
		ProgramLog log = new ProgramLog();
		// Dates are stored as local time text, to the second.
		log.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(when.getTime()));
		log.setName(name);
		log.setLevel(level);
		log.setDuration(minutes);
		DBHelper.getInstance(app).saveTrainingToLog(log);
	}

	/**
	 * A time on a given day of the current month. The milliseconds stay 0 from first, and a day
	 * past the month's end rolls over.
	 */
	private Calendar at(int day, int hour, int minute, int second) {
		Calendar c = (Calendar) first.clone();
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		return c;
	}

	private ActivityController<CalendarActivity> open() {
		// Menu.FIRST is the Dashboard entry that starts the calendar; the intent is consumed to
		// build the activity.
		shadowOf(dashboard).clickMenuItem(Menu.FIRST);
		return Robolectric.buildActivity(CalendarActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
	}

	/** Grid index of a day of the displayed month, the grid starting on Sunday. */
	private static int index(Calendar firstOfMonth, int day) {
		// With day 1 on a Wednesday (4), day 1 is at 4 - 1 + 1 - 1 = 3 and day 10 is at 12.
		return firstOfMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
	}

	private static View cell(CalendarActivity c, int i) {
		GridView grid = c.findViewById(R.id.grid);
		// A null convertView makes the adapter build a new cell, so the view shows the adapter's
		// state at the time of the call.
		return grid.getAdapter().getView(i, null, grid);
	}

	private static int background(View cell) {
		return shadowOf(cell.getBackground()).getCreatedFromResId();
	}

	private static boolean marked(View cell) {
		Drawable d = cell.findViewById(R.id.dayNumber).getBackground();
		// A training day is shown by the calendar_training background on the day number, not on
		// the cell.
		return d != null && shadowOf(d).getCreatedFromResId() == R.drawable.calendar_training;
	}

	private static void tap(CalendarActivity c, int i) {
		GridView grid = c.findViewById(R.id.grid);
		// Position and row id are both passed as the grid index.
		grid.performItemClick(cell(c, i), i, i);
	}

	private String monthTitle(Calendar c) {
		// The month name from the same resource array, then a space and the year.
		return app.getResources().getStringArray(R.array.month_names)[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
	}

	@Test
	public void showsTheMonthWithTodayAndTrainingDays() {
		dashboard();
		log(today, "Morning Wake-Up", "Beginner", 15);
		CalendarActivity c = open().get();
		assertEquals(monthTitle(today), text(c.findViewById(R.id.monthName)));
		LinearLayout week = c.findViewById(R.id.weekDays);
		assertEquals(7, week.getChildCount());
		assertEquals("Sun", text(week.getChildAt(0)));
		assertEquals("Sat", text(week.getChildAt(6)));
		int now = today.get(Calendar.DAY_OF_MONTH);
		// The tapped day must differ from today: day 1, or day 2 when today is the 1st.
		int other = now == 1 ? 2 : 1;
		tap(c, index(first, other));
		View todayCell = cell(c, index(first, now));
		assertEquals(String.valueOf(now), text(todayCell.findViewById(R.id.dayNumber)));
		assertEquals(R.drawable.calendar_day_current, background(todayCell));
		assertEquals(true, marked(todayCell));
		View otherCell = cell(c, index(first, other));
		assertEquals(R.drawable.calendar_day_pressed, background(otherCell));
		assertEquals(false, marked(otherCell));
		// A third day is checked that is neither today nor the tapped day; for today = 2 and other
		// = 1, other + 1 is today, so day 3 is used.
		assertEquals(R.drawable.calendar_day, background(cell(c, index(first, other + 1 == now ? other + 2 : other + 1))));
	}

	@Test
	public void prevAndNextMoveTheMonth() {
		dashboard();
		CalendarActivity c = open().get();
		Calendar month = (Calendar) first.clone();
		// Forward one month, then back two, ending one month before the start; Calendar handles
		// the change of year.
		click(c, R.id.nextMonth);
		month.add(Calendar.MONTH, 1);
		assertEquals(monthTitle(month), text(c.findViewById(R.id.monthName)));
		click(c, R.id.prevMonth);
		click(c, R.id.prevMonth);
		month.add(Calendar.MONTH, -2);
		assertEquals(monthTitle(month), text(c.findViewById(R.id.monthName)));
	}

	/** The total counts the logs of the displayed month, from its first to its last second. */
	@Test
	public void showsTheMonthsTotalTime() {
		dashboard();
		// Entries at the month's first second (60 min) and today (30 min) add up to 90 min, shown
		// as "1 h 30 min".
		log(at(1, 0, 0, 0), "Power Flow", "Advanced", 60);
		log(today, "First Steps", "Beginner", 30);
		Calendar lastOfPrev = at(1, 0, 0, 0);
		// 23:59:59 on the last day of the previous month; its 20 min belong only to that month's
		// total and mark.
		lastOfPrev.add(Calendar.SECOND, -1);
		log(lastOfPrev, "First Steps", "Beginner", 20);
		CalendarActivity c = open().get();
		assertEquals("1 h 30 min", text(c.findViewById(R.id.totalTime)));
		assertEquals(true, marked(cell(c, index(first, 1))));
		click(c, R.id.prevMonth);
		assertEquals("20 min", text(c.findViewById(R.id.totalTime)));
		Calendar prev = (Calendar) first.clone();
		prev.add(Calendar.MONTH, -1);
		// The mark is looked up with the previous month's own grid offset.
		assertEquals(true, marked(cell(c, index(prev, lastOfPrev.get(Calendar.DAY_OF_MONTH)))));
	}

	@Test
	public void tappingADayShowsItsQuoteToShare() {
		dashboard();
		CalendarActivity c = open().get();
		tap(c, index(first, 2));
		// Day 2 has no training, so tapping it starts no activity.
		assertNull(shadowOf(c).peekNextStartedActivity());
		String[][] quotes = { { "Yoga is the journey of the self, through the self, to the self.", "The Bhagavad Gita" },
				{ "Yoga is the stilling of the changing states of the mind.", "Patanjali" },
				{ "A journey of a thousand miles begins with a single step.", "Lao Tzu" }, { "Know thyself.", "Socrates" },
				{ "Happiness depends upon ourselves.", "Aristotle" }, { "He who conquers himself is the mightiest warrior.", "Confucius" },
				{ "The best time to plant a tree was twenty years ago. The second best time is now.", "Chinese proverb" } };
		// The expected quote is taken from day 2's local-midnight millis divided by the 86400000
		// ms in a day, modulo the seven quotes.
		String[] quote = quotes[(int) (at(2, 0, 0, 0).getTimeInMillis() / 86400000L % quotes.length)];
		assertEquals(quote[0], text(c.findViewById(R.id.quote)));
		assertEquals(quote[1], text(c.findViewById(R.id.quoteAuthor)));
		click(c, R.id.shareQuoteImg);
		FacebookPostActivity post = next(c, FacebookPostActivity.class);
		// The shared post text is the quote in double quotes, a space, then the author.
		assertEquals("\"" + quote[0] + "\" " + quote[1], text(post.findViewById(R.id.message)));
	}

	@Test
	public void aTrainingDayOpensItsLog() {
		dashboard();
		int day = today.get(Calendar.DAY_OF_MONTH);
		log(at(day, 14, 5, 0), "Morning Wake-Up", "Beginner", 15);
		// Two entries today, saved 14:05 first, then 7:30, and one yesterday that must not show in
		// today's log.
		log(at(day, 7, 30, 0), "Evening Unwind", "Individual", 25);
		Calendar yesterday = at(day, 9, 0, 0);
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		log(yesterday, "Power Flow", "Advanced", 45);
		CalendarActivity c = open().get();
		tap(c, index(first, day));
		ProgramLogActivity logs = next(c, ProgramLogActivity.class);
		// The header is the month name, a space and the day number.
		assertEquals(app.getResources().getStringArray(R.array.month_names)[today.get(Calendar.MONTH)] + " " + day, text(logs.findViewById(R.id.header)));
		ListAdapter list = logs.getListView().getAdapter();
		assertEquals(2, list.getCount());
		View row = list.getView(0, null, logs.getListView());
		assertEquals("Morning Wake-Up", text(row.findViewById(R.id.programName)));
		assertEquals("Beginner", text(row.findViewById(R.id.programLevel)));
		// Rows come in the order the test expects, the 14:05 entry first; times show in 12-hour
		// form.
		assertEquals("2:05 PM", text(row.findViewById(R.id.startTime)));
		assertEquals("15 min", text(row.findViewById(R.id.programDuration)));
		assertEquals("7:30 AM", text(list.getView(1, null, logs.getListView()).findViewById(R.id.startTime)));
	}

	@Test
	public void deletingALogAfterConfirmationRemovesItFromLogAndCalendar() {
		dashboard();
		int day = today.get(Calendar.DAY_OF_MONTH);
		log(today, "Morning Wake-Up", "Beginner", 15);
		ActivityController<CalendarActivity> controller = open();
		CalendarActivity c = controller.get();
		tap(c, index(first, day));
		ProgramLogActivity logs = next(c, ProgramLogActivity.class);
		ListAdapter list = logs.getListView().getAdapter();
		list.getView(0, null, logs.getListView()).findViewById(R.id.deleteLog).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.DoYouReallyWantToDeleteLog_), shadowOf(confirm).getMessage());
		// The negative button leaves the entry, so one row remains.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertEquals(1, list.getCount());
		list.getView(0, null, logs.getListView()).findViewById(R.id.deleteLog).performClick();
		// The positive button deletes it, leaving no rows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals(0, list.getCount());
		// Pausing and resuming the calendar rebuilds it, so the removed entry's mark and minutes
		// are gone.
		controller.pause().resume();
		assertEquals(false, marked(cell(c, index(first, day))));
		assertEquals("0 min", text(c.findViewById(R.id.totalTime)));
	}

	/** Every month, across a year's end, fills whole weeks from Sunday, its own days in white. */
	@Test
	public void monthsAreFilledOutToWholeWeeks() {
		dashboard();
		CalendarActivity c = open().get();
		Calendar month = (Calendar) first.clone();
		// Thirteen steps always cross one year's end, whatever the starting month.
		for (int m = 0; m < 13; m++) {
			int lead = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
			// Rounds up to whole weeks; a Wednesday start (lead 3) in a 30-day month gives (3 + 30
			// + 6) / 7 * 7 = 35 cells.
			int cells = (lead + month.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7 * 7;
			assertEquals(monthTitle(month), text(c.findViewById(R.id.monthName)));
			assertEquals(cells, ((GridView) c.findViewById(R.id.grid)).getAdapter().getCount());
			Calendar date = (Calendar) month.clone();
			date.add(Calendar.DAY_OF_MONTH, -lead);
			for (int i = 0; i < cells; i++) {
				TextView number = cell(c, i).findViewById(R.id.dayNumber);
				assertEquals(String.valueOf(date.get(Calendar.DAY_OF_MONTH)), text(number));
				boolean in = date.get(Calendar.MONTH) == month.get(Calendar.MONTH);
				// Days of the displayed month are white, and days of the neighbouring months use
				// DisabledDateColor.
				assertEquals(in ? Color.WHITE : app.getResources().getColor(R.color.DisabledDateColor), number.getCurrentTextColor());
				date.add(Calendar.DAY_OF_MONTH, 1);
			}
			click(c, R.id.nextMonth);
			month.add(Calendar.MONTH, 1);
		}
	}
}
