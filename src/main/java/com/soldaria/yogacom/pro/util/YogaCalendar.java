/*
 * Models one displayed month as a grid of Day cells for the calendar screen, and lets the screen
 * step back and forth a month at a time. The only state is the month's first-day Calendar: the
 * navigation methods move it, then rebuild the grid from it. Building the grid reads the whole
 * training log from DBHelper and marks each day that has an entry, plus today. The grid always
 * starts on a Sunday and ends on a Saturday. getFirstDayOfMonth gives the grid index of day 1, and
 * getMillis turns a tapped day number back into a time.
 */
package com.soldaria.yogacom.pro.util;

import android.content.Context;

import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.beans.Day;
import com.soldaria.yogacom.pro.beans.ProgramLog;
import com.soldaria.yogacom.pro.db.DBHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The displayed month as grid cells: whole weeks from Sunday (as week_days) to Saturday, the
 * days of the neighbouring months filling the first and last week.
 */
public class YogaCalendar {

	/**
	 * Used only to reach resources and the DBHelper singleton.
	 */
	private Context context;
	/** Midnight of the first day of the displayed month. */
	private Calendar month;

	public YogaCalendar(Context context) {
		this.context = context;
		Calendar today = Calendar.getInstance();
		// Pinning the day to 1 keeps month arithmetic from clamping; from the 31st, adding a month
		// would land on the 30th or 28th and skew later steps.
		month = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);
	}

	public String getCurrentMonthName() {
		return context.getResources().getStringArray(R.array.month_names)[getCurrentMonth()];
	}

	public int getCurrentYear() {
		return month.get(Calendar.YEAR);
	}

	public int getCurrentMonth() {
		return month.get(Calendar.MONTH);
	}

	public List<Day> getPrevMonth() {
		// Moves the shared month before rebuilding, so later calls to getCurrentMonth,
		// getCurrentYear and getCurrentMonthName describe the new month.
		month.add(Calendar.MONTH, -1);
		return getMonthDays();
	}

	public List<Day> getNextMonth() {
		month.add(Calendar.MONTH, 1);
		return getMonthDays();
	}

	/** The index of the first day of the month in getMonthDays(). */
	public int getFirstDayOfMonth() {
		// Sunday gives 0 and Saturday 6; a month starting on a Wednesday (4) gives 4 - 1 = 3
		// leading cells.
		return month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	public int getTodayDay() {
		// Today's day number, whatever month is on display.
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	public long getMillis(int dayOfMonth) {
		// The clone starts at midnight of day 1, so the result is midnight of the given day;
		// Calendar is lenient by default, so a day past the month's end rolls into the next month.
		Calendar date = (Calendar) month.clone();
		date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		return date.getTimeInMillis();
	}

	public List<Day> getMonthDays() {
		List<Day> days = new ArrayList<Day>();
		List<ProgramLog> logs = DBHelper.getInstance(context).getTrainingLog();
		Calendar today = Calendar.getInstance();
		Calendar date = (Calendar) month.clone();
		// Steps back to the Sunday that opens the first week, into the previous month unless day 1
		// is a Sunday.
		date.add(Calendar.DAY_OF_MONTH, -getFirstDayOfMonth());
		// The loop adds whole weeks until a week ends with date already outside the month; a
		// Wednesday-start 30-day month gives 3 + 30 = 33 days, so 5 weeks or 35 cells, and a month
		// ending on Saturday adds no blank week.
		do {
			for (int i = 0; i < 7; i++) {
				Day day = new Day(date.get(Calendar.DAY_OF_MONTH));
				// Each cell gets its own clone, because date keeps advancing.
				day.setDate((Calendar) date.clone());
				day.setEnabled(date.get(Calendar.MONTH) == getCurrentMonth());
				day.setCurrentDay(isSameDay(date, today));
				// Every log is checked against every cell; a day with several entries is simply
				// set true again.
				for (ProgramLog log : logs) {
					if (isSameDay(date, log.getCalendarDate())) {
						day.setTrainingDay(true);
					}
				}
				days.add(day);
				date.add(Calendar.DAY_OF_MONTH, 1);
			}
		} while (date.get(Calendar.MONTH) == getCurrentMonth());
		return days;
	}

	/**
	 * Only the date is compared, never the time of day.
	 */
	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
