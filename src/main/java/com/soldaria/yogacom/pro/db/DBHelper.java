/*
 * Keeps the app's stored state in one shared SQLite connection. That connection is a per-user
 * programs file with several files attached to it under schema names: the asana catalog for the
 * current language, the catalogs for the other two languages, and an options file. getInstance
 * hands out a single helper whose static db is opened in the constructor, and close clears both so
 * the next getInstance reopens everything. Program, pose, playlist, log and ticket rows are read
 * into bean objects and written back with keys picked as the current maximum plus one. Edits to
 * own asanas go to the current catalog and are then repeated in the other language catalogs under
 * the same key. Multi-step writes are wrapped in beginTransaction, rollback and commit, and
 * subscription changes are also reported to PurchaseManager on background tasks.
 */
package com.soldaria.yogacom.pro.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.beans.Asana;
import com.soldaria.yogacom.pro.beans.MusicTrack;
import com.soldaria.yogacom.pro.beans.Program;
import com.soldaria.yogacom.pro.beans.ProgramLog;
import com.soldaria.yogacom.pro.beans.Ticket;
import com.soldaria.yogacom.pro.beans.TicketComment;
import com.soldaria.yogacom.pro.beans.User;
import com.soldaria.yogacom.pro.billing.Products;
import com.soldaria.yogacom.pro.purchase.Purchase;
import com.soldaria.yogacom.pro.purchase.PurchaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DBHelper {

	private static final String TABLE_PROGRAM = "ZPROGRAM";
	/**
	 * Names prefixed with asanasbase or options address the files attached in the constructor
	 * under those schema names; unprefixed names refer to tables in the main programs file opened
	 * first.
	 */
	private static final String TABLE_1POSITIONTPES = "asanasbase.z_1positiontypes";
	private static final String TABLE_1LEVELS = "asanasbase.z_1levels";
	private static final String TABLE_ASANA = "asanasbase.zasana";
	private static final String TABLE_PROGRAMLOG = "ZPROGRAMLOG";
	private static final String TABLE_PLAYLIST = "ZPLAYLIST";
	private static final String TABLE_POSE = "ZPOSE";
	private static final String TABLE_2PROGRAM = "Z_2PROGRAM";
	/**
	 * The options table is read as its first row by the getters below and written by the setters
	 * with the condition z_pk=1, so all settings share that single row.
	 */
	private static final String TABLE_OPTIONS = "options.zoptions";
	private static final String TABLE_USER_PROGRAMS = "ZUSERPROGRAMS";
	
	private static final String TABLE_TICKET = "TICKET";
	private static final String TABLE_TICKET_COMMENT = "TICKET_COMMENT";
	private static final String TABLE_TICKET_COMMENT_CONNECTION = "TICKET_COMMENT_CONNECTION";
	private static final String TABLE_PURCHASE_HISTORY = "history";
	
	/**
	 * Run once by the constructor when ZUSERPROGRAMS is missing; the three ticket tables are
	 * created in the same step, so a file that already has ZUSERPROGRAMS is expected to hold the
	 * ticket tables too.
	 */
	private static final String USER_PROGRAMS_CREATE = "CREATE TABLE ZUSERPROGRAMS ( Z_PK INTEGER PRIMARY KEY AUTOINCREMENT, PROGRAM_ID INTEGER, ORIGINAL_PROGRAM_ID INTEGER);";
	private static final String TICKET_CREATE = "CREATE TABLE TICKET (Z_PK INTEGER PRIMARY KEY AUTOINCREMENT, IDENTIFIER INTEGER, ISREMOVED INTEGER, MODIFICATIONDATE TEXT, STATUS INTEGER, SUBJECT TEXT, UUID TEXT);";
	private static final String TICKET_COMMENT_CREATE = "CREATE TABLE TICKET_COMMENT (Z_PK INTEGER PRIMARY KEY, ISMY INTEGER, ISREMOVED INTEGER, MODIFICATIONDATE TEXT, POSITION INTEGER, TEXT TEXT, UUID TEXT);";
	/**
	 * Join table for tickets and comments: TICKETIDENTIFIER holds the ticket's IDENTIFIER and
	 * COMMENTIDENTIFIER holds the comment's Z_PK, as written by saveTicket and addTicketComment.
	 */
	private static final String TICKET_COMMENT_CONNECTION_CREATE = "CREATE TABLE TICKET_COMMENT_CONNECTION ( TICKETIDENTIFIER INTEGER, COMMENTIDENTIFIER INTEGER);";
	
	/**
	 * Created on its own check in the constructor; purchaseTime and purchaseExpired are stored as
	 * epoch milliseconds by savePurchase and revertSubscription, and rows are looked up by
	 * productId.
	 */
	private static final String PURCHASE_HISTORY_CREATE = "CREATE TABLE history (_id TEXT PRIMARY KEY, productId TEXT, purchaseTime TEXT, purchaseExpired INTEGER);";

	/* Tag for logs */
	private static final String TAG = "DBHelper";

	/**
	 * Used for preferences, resource arrays and database paths, and read by the inner purchase
	 * tasks when they fetch the PurchaseManager.
	 */
	private Context mContext;

	/**
	 * Static, so every caller of getInstance shares one connection; close sets it back to null,
	 * which makes the next getInstance build a fresh helper.
	 */
	private static SQLiteDatabase db;
	private static DBHelper dbHelper;
	
	/**
	 * Builds a new helper when either the helper or the connection is null, for example after
	 * close or after a failed open. Otherwise the context passed here is ignored and the one
	 * captured at construction stays in use.
	 */
	public static DBHelper getInstance(Context context) {
		if (dbHelper == null || db == null) {
			dbHelper = new DBHelper(context);
		}
		return dbHelper;
	}

	private DBHelper(Context context) {
		mContext = context;
		// Both values come from default shared preferences. The username is a prefix for every
		// file name, and lang selects which catalog is attached as plain asanasbase. For username
		// u1 and lang en the main file is u1QRPrograms.sqlite and the current catalog is
		// u1AsanasBase-en.sqlite.
		String loggedUser = PreferenceManager.getDefaultSharedPreferences(mContext).getString("username", "");
		String lang = PreferenceManager.getDefaultSharedPreferences(mContext).getString("lang", "");
		try {
			// Opened read-write with only NO_LOCALIZED_COLLATORS added, so the file must already
			// exist. A failed open throws SQLiteException, which lands in the catch below and
			// leaves db as it was, so getInstance retries on the next call while db is null.
			db = SQLiteDatabase.openDatabase(context.getDatabasePath(String.format("%sQRPrograms.sqlite", loggedUser)).getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// The current language's catalog is attached under the fixed name asanasbase, so most
			// queries below work for any language without changing their SQL.
			db.execSQL("attach database '" + context.getDatabasePath(String.format("%sAsanasBase-%s.sqlite", loggedUser, lang)).getPath() + "' as " + "asanasbase");
			// Attaches the two catalogs that are not the current language, each under a
			// language-suffixed schema name. The *De, *En and *Ru methods depend on these names.
			// With lang en, asanasbasede and asanasbaseru exist but asanasbaseen does not. With
			// any other lang value, none of the three is attached.
			if (lang.equals("en")) {
				db.execSQL("attach database '" + context.getDatabasePath(String.format("%sAsanasBase-%s.sqlite", loggedUser, "de")).getPath() + "' as " + "asanasbasede");
				db.execSQL("attach database '" + context.getDatabasePath(String.format("%sAsanasBase-%s.sqlite", loggedUser, "ru")).getPath() + "' as " + "asanasbaseru");
			} else if (lang.equals("ru")) {
				db.execSQL("attach database '" + context.getDatabasePath(String.format("%sAsanasBase-%s.sqlite", loggedUser, "de")).getPath() + "' as " + "asanasbasede");
				db.execSQL("attach database '" + context.getDatabasePath(String.format("%sAsanasBase-%s.sqlite", loggedUser, "en")).getPath() + "' as " + "asanasbaseen");
			} else if (lang.equals("de")) {
				db.execSQL("attach database '" + context.getDatabasePath(String.format("%sAsanasBase-%s.sqlite", loggedUser, "ru")).getPath() + "' as " + "asanasbaseru");
				db.execSQL("attach database '" + context.getDatabasePath(String.format("%sAsanasBase-%s.sqlite", loggedUser, "en")).getPath() + "' as " + "asanasbaseen");
			}
			// Attaches the per-user options file as schema options, which the settings getters and
			// setters and the user profile methods read and write through TABLE_OPTIONS.
			db.execSQL("attach database '" + context.getDatabasePath(String.format("%sOptions.sqlite", loggedUser)).getPath() + "' as " + "options");

			// Looks up sqlite_master for the table name; a count below 1 means the table is absent
			// and the create statements run.
			Cursor c = db.query("sqlite_master", new String[] { "name" }, "type='table' and name='ZUSERPROGRAMS'", null, null, null, null);
			if (c.getCount() < 1) {
				db.execSQL(USER_PROGRAMS_CREATE);
				db.execSQL(TICKET_CREATE);
				db.execSQL(TICKET_COMMENT_CREATE);
				db.execSQL(TICKET_COMMENT_CONNECTION_CREATE);
			}
			c.close();
			// The purchase history table is checked separately from the ticket tables, so a file
			// that already had ZUSERPROGRAMS still gets history added here.
			c = db.query("sqlite_master", new String[] { "name" }, "type='table' and name='history'", null, null, null, null);
			if (c.getCount() < 1) {
				db.execSQL(PURCHASE_HISTORY_CREATE);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Returns the next free program key as max(z_pk) plus one; with a largest existing key of 41
	 * it returns 42. Callers pass the result to saveUserDefinedProgram as programIndex.
	 */
	public int getMaxProgramIndex() {
		int programIndex = -1;
		Cursor c = db.rawQuery("select max(z_pk) from zprogram", null);
		if (c.moveToNext()) {
			programIndex = c.getInt(0);
		}
		c.close();
		return programIndex + 1;
	}
	
	/**
	 * Returns max(z_pk) of ZPOSE plus one, the first free pose key used as startPoseIndex by
	 * saveUserDefinedProgram.
	 */
	public int getMaxPoseIndex() {
		int startPoseIndex = -1;
		Cursor c = db.rawQuery("select max(z_pk) from zpose", null);
		if (c.moveToNext()) {
			startPoseIndex = c.getInt(0);
		}
		c.close();
		return startPoseIndex + 1;
	}
	
	/**
	 * Inserts a new program with its poses under caller-chosen keys, usually taken from
	 * getMaxProgramIndex and getMaxPoseIndex just before. Nothing is written for a null program or
	 * an empty asana list. It writes, in order, the ZUSERPROGRAMS link to the original program,
	 * the ZPROGRAM row, and then one ZPOSE row plus one Z_2PROGRAM link row for each asana.
	 */
	public void saveUserDefinedProgram(List<Asana> asanas, Program program, int programIndex, int startPoseIndex) {
		if(program != null && asanas.size() > 0) {
			beginTransaction(db);
			try {
				int poseIndex = startPoseIndex;

				// Records which built-in program the new one was made from; getUserPrograms and
				// getUserDefinedProgram later use original_program_id to look up display names for
				// read-only copies.
				ContentValues userProgramValues = new ContentValues();
				userProgramValues.put("program_id", programIndex);
				userProgramValues.put("original_program_id", program.getOriginalId());
				db.insert(TABLE_USER_PROGRAMS, null, userProgramValues);

				ContentValues programValues = new ContentValues();
				programValues.put("z_pk", programIndex);
				programValues.put("zname", program.getName());
				programValues.put("zimage", program.getImage());
				programValues.put("zinformation", program.getInformation());
				programValues.put("zduration", program.getDuration());
				programValues.put("zisreadonly", program.isReadonly() ? 1 : 0);
				programValues.put("zidentifier", program.getIdentifier());
				db.insert(TABLE_PROGRAM, null, programValues);

				// Pose keys are consecutive from startPoseIndex in list order. With startPoseIndex
				// 100 and three asanas, the poses get keys 100, 101 and 102, each linked to
				// programIndex through Z_2PROGRAM.
				for (Asana asana : asanas) {
					ContentValues poseValues = new ContentValues();
					poseValues.put("z_pk", poseIndex);
					poseValues.put("zduration", asana.getAsanaDuration());
					poseValues.put("zasanaidentifier", asana.getAsanaIdentifier());
					// A program-specific voice wins when set; otherwise the asana's catalog voice
					// is stored for the pose.
					poseValues.put("zvoice", asana.getAsanaProgramVoice() == null ? asana.getAsanaVoice() : asana.getAsanaProgramVoice());
					poseValues.put("zbreathcount", asana.getBreathCount());
					db.insert(TABLE_POSE, null, poseValues);
					ContentValues additionalValues = new ContentValues();
					additionalValues.put("z_2poses", poseIndex);
					additionalValues.put("z_3program", programIndex);
					db.insert(TABLE_2PROGRAM, null, additionalValues);
					poseIndex++;
				}
			} catch (Exception e) {
				Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
				rollback(db);
			} finally {
				commit(db);
			}
		}
	}

	/**
	 * True when at least one ZPROGRAM row has the given identifier text; the cursor is closed
	 * before returning.
	 */
	public boolean isProgramExists(String identifier) {
		boolean isExists = false;
		Cursor c = db.rawQuery("select * from zprogram where zidentifier=?", new String[] {identifier});
		if (c.moveToNext()) {
			isExists = true;
		}
		c.close();
		return isExists;
	}
	
	/**
	 * Replaces an existing program's name, duration and read-only flag and rebuilds its pose list.
	 * Nothing is written for a null program or an empty asana list. The program's key comes from
	 * program.getId(), and the other ZPROGRAM columns keep their values.
	 */
	public void updateUserDefinedProgram(List<Asana> asanas, Program program) {
		if(program != null && asanas.size() > 0) {
			// Taken before the old poses are deleted, so the new pose keys start above every key
			// that existed at that moment, including the ones about to be removed.
			int poseIndex = getMaxPoseIndex();
			beginTransaction(db);
			try {
				ContentValues programValues = new ContentValues();
				programValues.put("zname", program.getName());
				programValues.put("zduration", program.getDuration());
				programValues.put("zisreadonly", program.isReadonly() ? 1 : 0);
				db.update(TABLE_PROGRAM, programValues, "z_pk=" + Integer.toString(program.getId()), null);

				// Each pose linked to the program is deleted through its Z_2PROGRAM row, and then
				// all of the program's link rows are removed before the new poses and links are
				// inserted.
				Cursor cursor = db.query(TABLE_2PROGRAM, new String[] { "z_2poses" }, "z_3program=" + program.getId(), null, null, null, null);
				while (cursor.moveToNext()) {
					db.delete(TABLE_POSE, "z_pk=?", new String[] { cursor.getString(0) });
				}
				db.delete(TABLE_2PROGRAM, "z_3program=" + program.getId(), null);
				for (Asana asana : asanas) {
					ContentValues poseValues = new ContentValues();
					poseValues.put("z_pk", poseIndex);
					poseValues.put("zduration", asana.getAsanaDuration());
					poseValues.put("zasanaidentifier", asana.getAsanaIdentifier());
					poseValues.put("zvoice", asana.getAsanaProgramVoice() == null ? asana.getAsanaVoice() : asana.getAsanaProgramVoice());
					poseValues.put("zbreathcount", asana.getBreathCount());
					db.insert(TABLE_POSE, null, poseValues);
					ContentValues additionalValues = new ContentValues();
					additionalValues.put("z_2poses", poseIndex);
					additionalValues.put("z_3program", program.getId());
					db.insert(TABLE_2PROGRAM, null, additionalValues);
					poseIndex++;
				}
			} catch (Exception e) {
				Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
				rollback(db);
			} finally {
				commit(db);
			}
		}
	}

	/**
	 * Lists the programs linked to a level in z_3levels, sorted by stored name. The display name
	 * is then replaced from the programs_info and programs_info_values resource arrays.
	 */
	public List<Program> getProgramsByLevel(String level) {
		List<Program> programs = new ArrayList<Program>();
		List<String> programNames = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.programs_info)));
		List<String> programNamesValues = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.programs_info_values)));
		// The level value is pasted into the SQL text as is, so it must be a literal such as a key
		// returned by getProgramLevels. Using zname as _id gives the rows an _id column.
		Cursor cursor = db.rawQuery("select zname as _id, zduration, zimage, z_pk, zidentifier from zprogram where z_pk in (select z_3levels from z_3levels where z_4levels=" + level + ") order by zname", null);
		Program program;
		while (cursor.moveToNext()) {
			program = new Program();
			program.setDuration(cursor.getInt(cursor.getColumnIndex("ZDURATION")));
			program.setImage(cursor.getString(cursor.getColumnIndex("ZIMAGE")));
			program.setId(cursor.getInt(cursor.getColumnIndex("Z_PK")));
			String identifier = cursor.getString(cursor.getColumnIndex("ZIDENTIFIER"));
			program.setIdentifier(identifier);
			// programs_info and programs_info_values are parallel arrays; the identifier's index
			// in the first picks an entry of the form name|information in the second, and the text
			// before the first | becomes the name. An identifier that is not in programs_info
			// gives index -1, and get then throws.
			program.setName(programNamesValues.get(programNames.indexOf(identifier)).split("\\|")[0]);
			programs.add(program);
		}
		cursor.close();
		return programs;
	}
	
	/**
	 * Same shape as getProgramsByLevel, but the programs come from z_3targets rows whose
	 * z_7targets equals the goal; the goal is pasted into the SQL as a literal.
	 */
	public List<Program> getProgramsByGoal(String goal) {
		List<Program> programs = new ArrayList<Program>();
		List<String> programNames = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.programs_info)));
		List<String> programNamesValues = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.programs_info_values)));
		Cursor cursor = db.rawQuery("select zname as _id, zduration, zimage, z_pk, zidentifier from zprogram where z_pk in (select z_3targets from z_3targets where z_7targets=" + goal + ") order by zname", null);
		Program program;
		while (cursor.moveToNext()) {
			program = new Program();
			program.setDuration(cursor.getInt(cursor.getColumnIndex("ZDURATION")));
			program.setImage(cursor.getString(cursor.getColumnIndex("ZIMAGE")));
			program.setId(cursor.getInt(cursor.getColumnIndex("Z_PK")));
			String identifier = cursor.getString(cursor.getColumnIndex("ZIDENTIFIER"));
			program.setIdentifier(identifier);
			program.setName(programNamesValues.get(programNames.indexOf(identifier)).split("\\|")[0]);
			programs.add(program);
		}
		cursor.close();
		return programs;
	}

	/**
	 * Returns the ZPOSE keys linked to the program as strings, in the order the query yields them.
	 * Any exception is printed and whatever was collected so far is returned.
	 */
	public List<String> getAsanasIdsInProgram(int programId) {
		List<String> list = new ArrayList<String>();
		try {
			Cursor cursor = db.rawQuery("select z_pk from zpose where z_pk in (select z_2poses from z_2program where z_3program=" + Integer.toString(programId) + ")", null);
			while (cursor.moveToNext()) {
				list.add(cursor.getString(cursor.getColumnIndex("Z_PK")));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Runs one catalog query per identifier; identifiers with no catalog row are skipped, so the
	 * result can be shorter than the input. Both the base voice and the program voice are set from
	 * the catalog's zvoice.
	 */
	public List<Asana> getAsanasByIdentifiers(List<String> identifiers) {
		List<Asana> list = new ArrayList<Asana>();
		try {
			String identifier;
			for (Iterator<String> i = identifiers.iterator(); i.hasNext();) {
				identifier = i.next();
				Cursor cursor = db.rawQuery("select z_pk, zsanskritname, zname, zthumb, zphoto, zfullscreenphoto, zvoice, zbreathingvideo, zvideo, zisbreathing, zduration, zisown, zbreathcount " +
						"from asanasbase.zasana where zidentifier=?", new String[] { identifier });
				if (cursor.moveToNext()) {
					Asana asana = new Asana();
					asana.setAsanaId(cursor.getString(cursor.getColumnIndex("Z_PK")));
					asana.setAsanaSanskritName(cursor.getString(cursor.getColumnIndex("ZSANSKRITNAME")));
					asana.setAsanaName(cursor.getString(cursor.getColumnIndex("ZNAME")));
					asana.setAsanaThumb(cursor.getString(cursor.getColumnIndex("ZTHUMB")));
					asana.setAsanaPhoto(cursor.getString(cursor.getColumnIndex("ZPHOTO")));
					asana.setAsanaFullscreenPhoto(cursor.getString(cursor.getColumnIndex("ZFULLSCREENPHOTO")));
					asana.setAsanaVoice(cursor.getString(cursor.getColumnIndex("ZVOICE")));
					asana.setAsanaProgramVoice(cursor.getString(cursor.getColumnIndex("ZVOICE")));
					asana.setAsanaBreathingVideo(cursor.getString(cursor.getColumnIndex("ZBREATHINGVIDEO")));
					asana.setAsanaVideo(cursor.getString(cursor.getColumnIndex("ZVIDEO")));
					asana.setBreathing(cursor.getInt(cursor.getColumnIndex("ZISBREATHING")));
					asana.setAsanaDuration(cursor.getInt(cursor.getColumnIndex("ZDURATION")));
					asana.setOwn(cursor.getInt(cursor.getColumnIndex("ZISOWN")));
					asana.setBreathCount(cursor.getInt(cursor.getColumnIndex("ZBREATHCOUNT")));
					asana.setAsanaIdentifier(identifier);
					list.add(asana);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Maps pose keys to the catalog identifiers stored in ZPOSE; keys with no pose row are
	 * skipped, so positions in the result can shift against the input list.
	 */
	public List<String> getAsanasIdentifiersByIds(List<String> ids) {
		List<String> list = new ArrayList<String>();
		try {
			String id;
			for (Iterator<String> i = ids.iterator(); i.hasNext();) {
				id = i.next();
				Cursor cursor = db.rawQuery("select zasanaidentifier from zpose where z_pk=?", new String[] { id });
				if (cursor.moveToNext()) {
					list.add(cursor.getString(0));
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Returns the stored zvoice of each given pose in input order, skipping keys with no pose row.
	 */
	public List<String> getAsanasProgramVoices(List<String> ids) {
		List<String> list = new ArrayList<String>();
		try {
			String id;
			for (Iterator<String> i = ids.iterator(); i.hasNext();) {
				id = i.next();
				Cursor cursor = db.rawQuery("select zvoice from zpose where z_pk=?", new String[] { id });
				if (cursor.moveToNext()) {
					list.add(cursor.getString(0));
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Collects zvoice from every pose of every program, including null values, which getString
	 * returns for NULL columns.
	 */
	public List<String> getAllProgramVoices() {
		List<String> list = new ArrayList<String>();
		try {
			Cursor cursor = db.rawQuery("select zvoice from zpose", null);
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Same as getAllProgramVoices but limited to the poses linked through Z_2PROGRAM to the
	 * program whose key is 6.
	 */
	public List<String> getAllFreeProgramVoices() {
		List<String> list = new ArrayList<String>();
		try {
			Cursor cursor = db.rawQuery("select zvoice from zpose where z_pk in (select z_2poses from z_2program where z_3program=?)",
					new String[] { String.valueOf(6) });
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Builds one Asana per pose key, in input order, by joining the pose row's program-specific
	 * values with the asana's catalog row. A pose key with no row still adds an empty Asana, so
	 * the result size always equals the input size unless an exception stops the loop.
	 */
	public List<Asana> getAsanasInProgram(List<String> asanasIds) {
		List<Asana> list = new ArrayList<Asana>();
		try {
			String id;
			for (Iterator<String> i = asanasIds.iterator(); i.hasNext();) {
				Asana asana = new Asana();
				id = i.next();
				Cursor cursor = db.rawQuery("select zduration, zasanaidentifier, zvoice, zbreathcount from zpose where z_pk=?", new String[] { id });
				if (cursor.moveToNext()) {
					asana.setAsanaDuration(cursor.getInt(cursor.getColumnIndex("ZDURATION")));
					String identifier = cursor.getString(cursor.getColumnIndex("ZASANAIDENTIFIER"));
					asana.setAsanaProgramVoice(cursor.getString(cursor.getColumnIndex("ZVOICE")));
					asana.setBreathCount(cursor.getInt(cursor.getColumnIndex("ZBREATHCOUNT")));
					// The second query is keyed by the catalog identifier stored on the pose; when
					// the catalog has no such asana, only the pose fields are filled.
					Cursor subCursor = db.rawQuery("select z_pk, zsanskritname, zname, zthumb, zphoto, zfullscreenphoto, zvoice, zvideo, zbreathingvideo, zisbreathing, zisown, zidentifier, zinformation " +
							"from asanasbase.zasana where zidentifier=?", new String[] { identifier });
					if (subCursor.moveToNext()) {
						asana.setAsanaId(subCursor.getString(subCursor.getColumnIndex("Z_PK")));
						asana.setAsanaSanskritName(subCursor.getString(subCursor.getColumnIndex("ZSANSKRITNAME")));
						asana.setAsanaName(subCursor.getString(subCursor.getColumnIndex("ZNAME")));
						asana.setAsanaThumb(subCursor.getString(subCursor.getColumnIndex("ZTHUMB")));
						asana.setAsanaPhoto(subCursor.getString(subCursor.getColumnIndex("ZPHOTO")));
						asana.setAsanaFullscreenPhoto(subCursor.getString(subCursor.getColumnIndex("ZFULLSCREENPHOTO")));
						asana.setBreathing(subCursor.getInt(subCursor.getColumnIndex("ZISBREATHING")));
						asana.setAsanaVoice(subCursor.getString(subCursor.getColumnIndex("ZVOICE")));
						asana.setAsanaVideo(subCursor.getString(subCursor.getColumnIndex("ZVIDEO")));
						asana.setAsanaBreathingVideo(subCursor.getString(subCursor.getColumnIndex("ZBREATHINGVIDEO")));
						asana.setOwn(subCursor.getInt(subCursor.getColumnIndex("ZISOWN")));
						asana.setAsanaIdentifier(subCursor.getString(subCursor.getColumnIndex("ZIDENTIFIER")));
						asana.setAsanaInfo(subCursor.getString(subCursor.getColumnIndex("ZINFORMATION")));
						// Overwrites the identifier set just above with the pose's stored
						// identifier; the two are equal because the lookup matched on zidentifier.
						asana.setAsanaIdentifier(identifier);
					}
					subCursor.close();
				}
				cursor.close();
				list.add(asana);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Reads one built-in program with its goal and level. The inner joins need a z_3targets row
	 * and a z_3levels row, so a program missing either one returns a blank Program whose fields
	 * keep their defaults.
	 */
	public Program getProgram(int programId) {
		Program p = new Program();
		List<String> programNames = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.programs_info)));
		List<String> programNamesValues = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.programs_info_values)));
		Cursor cursor = db.rawQuery("select t1.z_pk, t1.zname, t1.zimage, t1.zisreadonly, t1.zinformation, t1.zduration, t1.zidentifier, t2.z_7targets, t3.z_4levels from zprogram t1 join z_3targets t2 on " +
				"t2.z_3targets=t1.z_pk join z_3levels t3 on t3.z_3levels=t1.z_pk where t1.z_pk=?", new String[] { String.valueOf(programId) });
		if (cursor.moveToNext()) {
			p.setId(cursor.getInt(cursor.getColumnIndex("Z_PK")));
			p.setImage(cursor.getString(cursor.getColumnIndex("ZIMAGE")));
			p.setReadonly(cursor.getInt(cursor.getColumnIndex("ZISREADONLY")) == 1);
			p.setDuration(cursor.getInt(cursor.getColumnIndex("ZDURATION")));
			p.setTarget(cursor.getInt(cursor.getColumnIndex("Z_7TARGETS")));
			p.setLevel(cursor.getInt(cursor.getColumnIndex("Z_4LEVELS")));
			String identifier = cursor.getString(cursor.getColumnIndex("ZIDENTIFIER")); 
			p.setIdentifier(identifier);
			// Picks the programs_info_values entry at the index of the identifier in
			// programs_info. The text before the first | becomes the name and the text after it
			// the information, so an entry of Morning|Gentle start gives those two parts.
			String name = programNamesValues.get(programNames.indexOf(identifier));
			p.setName(name.split("\\|")[0]);
			p.setInformation(name.split("\\|")[1]);
		}
		cursor.close();
		return p;
	}
	
	/**
	 * True when any user copy records this program as its original_program_id; the program's own
	 * key is not checked.
	 */
	public boolean isProgramAddedToUsersList(int programId) {
		Cursor c = db.rawQuery("select program_id from zuserprograms where original_program_id=?", new String[] { String.valueOf(programId) });
		return c.moveToNext();
	}

	/**
	 * Reads a program from the user's list. Editable programs keep their stored name. Read-only
	 * copies take their display name and level from the original built-in program through
	 * getProgram. The left outer join still returns programs with no ZUSERPROGRAMS row.
	 */
	public Program getUserDefinedProgram(int programId) {
		Program p = new Program();
		List<String> programNames = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.programs_info)));
		List<String> programNamesValues = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.programs_info_values)));
		Cursor cursor = db.rawQuery("select t1.z_pk, t1.zname, t1.zimage, t1.zisreadonly, t1.zinformation, t1.zduration, t1.zidentifier, zuserprograms.original_program_id from zprogram t1 left outer " +
				"join zuserprograms on t1.z_pk=zuserprograms.program_id where t1.z_pk=?", new String[] { String.valueOf(programId) });
		if (cursor.moveToNext()) {
			p.setId(cursor.getInt(cursor.getColumnIndex("Z_PK")));
			p.setImage(cursor.getString(cursor.getColumnIndex("ZIMAGE")));
			boolean isReadonly = cursor.getInt(cursor.getColumnIndex("ZISREADONLY")) == 1;
			p.setReadonly(isReadonly);
			String identifier = cursor.getString(cursor.getColumnIndex("ZIDENTIFIER")); 
			p.setIdentifier(identifier);
			if (isReadonly) {
				// getProgram only fills the identifier when the original has goal and level rows;
				// programNames.indexOf then needs that identifier to be in the programs_info
				// array.
				Program myProgram = getProgram(cursor.getInt(cursor.getColumnIndex("ORIGINAL_PROGRAM_ID")));
				p.setName(programNamesValues.get(programNames.indexOf(myProgram.getIdentifier())).split("\\|")[0]);
				p.setLevel(myProgram.getLevel());
			} else {
				p.setName(cursor.getString(cursor.getColumnIndex("ZNAME")));
			}
			p.setDuration(cursor.getInt(cursor.getColumnIndex("ZDURATION")));
		}
		cursor.close();
		return p;
	}
	
	/**
	 * Deletes the program row, its ZUSERPROGRAMS entry, every pose linked to it through
	 * Z_2PROGRAM, and finally those link rows, all inside one raw transaction.
	 */
	public void deleteProgramFromUserDb(int programId) {
		beginTransaction(db);
		try {
			db.delete(TABLE_PROGRAM, "z_pk=?", new String[] { String.valueOf(programId) });
			db.delete(TABLE_USER_PROGRAMS, "program_id=?", new String[] { String.valueOf(programId) });
			// Poses are found through link rows that are deleted only after the loop, so the query
			// can still see every link while the pose rows are being removed.
			Cursor cursor = db.query(TABLE_2PROGRAM, new String[] { "z_2poses" }, "z_3program=" + programId, null, null, null, null);
			while (cursor.moveToNext()) {
				db.delete(TABLE_POSE, "z_pk=?", new String[] { cursor.getString(0) });
			}
			db.delete(TABLE_2PROGRAM, "z_3program=" + programId, null);
		} catch (Exception e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
			rollback(db);
		} finally {
			commit(db);
		}
	}

	/**
	 * Returns only read-only programs, filtered in Java rather than in SQL. Because both joins are
	 * left outer joins, a program with two goal rows appears twice, once per combination of goal
	 * and level.
	 */
	public List<Program> getAllPrograms() {
		List<Program> list = new ArrayList<Program>();
		Cursor cursor = db.rawQuery("select t1.z_pk, t1.zname, t1.zduration, t1.zagemin, t1.zagemax, t1.zweightmin, t1.zweightmax, t1.zisreadonly, z_3targets.z_7targets, "
				+ "z_3levels.z_4levels from zprogram t1 left outer join z_3targets on t1.z_pk=z_3targets.z_3targets left outer join z_3levels on t1.z_pk=z_3levels.z_3levels", null);
		while (cursor.moveToNext()) {
			if (cursor.getInt(cursor.getColumnIndex("ZISREADONLY")) == 1) {
				Program program = new Program();
				program.setId(cursor.getInt(cursor.getColumnIndex("Z_PK")));
				program.setName(cursor.getString(cursor.getColumnIndex("ZNAME")));
				program.setDuration(cursor.getInt(cursor.getColumnIndex("ZDURATION")));
				program.setMinAge(cursor.getInt(cursor.getColumnIndex("ZAGEMIN")));
				program.setMaxAge(cursor.getInt(cursor.getColumnIndex("ZAGEMAX")));
				program.setMinWeight(cursor.getInt(cursor.getColumnIndex("ZWEIGHTMIN")));
				program.setMaxWeight(cursor.getInt(cursor.getColumnIndex("ZWEIGHTMAX")));
				program.setTarget(cursor.getInt(cursor.getColumnIndex("Z_7TARGETS")));
				program.setLevel(cursor.getInt(cursor.getColumnIndex("Z_4LEVELS")));
				list.add(program);
			}
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Lists only programs that have a ZUSERPROGRAMS row, with editable ones (zisreadonly 0) before
	 * read-only copies. Read-only copies get their display name from the original program's
	 * resource entry, like getUserDefinedProgram.
	 */
	public List<Program> getUserPrograms() {
		List<Program> list = new ArrayList<Program>();
		List<String> programNames = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.programs_info)));
		List<String> programNamesValues = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.programs_info_values)));
		Cursor cursor = db.rawQuery("select t1.z_pk, t1.zname, t1.zimage, t1.zisreadonly, t1.zduration, t1.zinformation, zuserprograms.original_program_id from " + 
				"zprogram t1 left outer join zuserprograms on t1.z_pk=zuserprograms.program_id where t1.z_pk in (select program_id from zuserprograms) order by t1.zisreadonly asc", null);
		while (cursor.moveToNext()) {
			Program program = new Program();
			program.setId(cursor.getInt(cursor.getColumnIndex("Z_PK")));
			program.setImage(cursor.getString(cursor.getColumnIndex("ZIMAGE")));
			program.setDuration(cursor.getInt(cursor.getColumnIndex("ZDURATION")));
			boolean isReadonly = cursor.getInt(cursor.getColumnIndex("ZISREADONLY")) == 1;
			program.setReadonly(isReadonly);
			if (!isReadonly) {
				program.setName(cursor.getString(cursor.getColumnIndex("ZNAME")));
			} else {
				int id = cursor.getInt(cursor.getColumnIndex("ORIGINAL_PROGRAM_ID"));
				Program myProgram = getProgram(id);
				program.setName(programNamesValues.get(programNames.indexOf(myProgram.getIdentifier())).split("\\|")[0]);
			}
			list.add(program);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Returns every ZPROGRAMLEVEL key as text; these are the values getProgramsByLevel expects as
	 * its level argument.
	 */
	public List<String> getProgramLevels() {
		List<String> levels = new ArrayList<String>();
		Cursor cursor = db.rawQuery("select z_pk as _id from zprogramlevel", null);
		while (cursor.moveToNext()) {
			levels.add(cursor.getString(cursor.getColumnIndex("_id")));
		}
		cursor.close();
		return levels;
	}
	
	/**
	 * Returns every ZPROGRAMTARGET key as text, the values getProgramsByGoal expects as its goal
	 * argument.
	 */
	public List<String> getProgramGoals() {
		List<String> goals = new ArrayList<String>();
		Cursor cursor = db.rawQuery("select z_pk as _id from zprogramtarget", null);
		while (cursor.moveToNext()) {
			goals.add(cursor.getString(cursor.getColumnIndex("_id")));
		}
		cursor.close();
		return goals;
	}

	/**
	 * Reads every playlist entry. A track counts as paid only when its zispaid is 1 and the
	 * premium preference is false, so premium users see no paid tracks.
	 */
	public List<MusicTrack> getMusicTracks() {
		List<MusicTrack> tracks = new ArrayList<MusicTrack>();
		Cursor cursor = db.rawQuery("select z_pk, zisinternal, zispaid, ztitle from zplaylist", null);
		boolean isPr = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("premium", false);
		MusicTrack track;
		while (cursor.moveToNext()) {
			track = new MusicTrack();
			track.setId(cursor.getInt(cursor.getColumnIndex("Z_PK")));
			track.setInternal(cursor.getInt(cursor.getColumnIndex("ZISINTERNAL")) == 1);
			track.setPaid(!isPr && (cursor.getInt(cursor.getColumnIndex("ZISPAID")) == 1));
			track.setTitle(cursor.getString(cursor.getColumnIndex("ZTITLE")));
			tracks.add(track);
		}
		cursor.close();
		return tracks;
	}
	
	/**
	 * Returns only tracks added by the user (zisinternal 0); these are always reported as neither
	 * internal nor paid.
	 */
	public List<MusicTrack> getUserMusicTracks() {
		List<MusicTrack> tracks = new ArrayList<MusicTrack>();
		Cursor cursor = db.rawQuery("select z_pk, zisinternal, zispaid, ztitle from zplaylist where zisinternal=0", null);
		MusicTrack track;
		while (cursor.moveToNext()) {
			track = new MusicTrack();
			track.setId(cursor.getInt(cursor.getColumnIndex("Z_PK")));
			track.setInternal(false);
			track.setPaid(false);
			track.setTitle(cursor.getString(cursor.getColumnIndex("ZTITLE")));
			tracks.add(track);
		}
		cursor.close();
		return tracks;
	}
	
	/**
	 * Stores a user-chosen track under key max(z_pk)+1, with the given path kept in ztitle; with a
	 * largest key of 12 the new track gets 13.
	 */
	public void saveUserMusicTrack(String pathToTrack) {
		Cursor cursor = db.rawQuery("select max(z_pk) from zplaylist", null);
		int maxNumber = 0;
		if (cursor.moveToNext()) {
			maxNumber = cursor.getInt(0);
		}
		cursor.close();
		ContentValues values = new ContentValues();
		values.put("z_pk", maxNumber + 1);
		values.put("zisinternal", 0);
		values.put("zispaid", 0);
		values.put("ztitle", pathToTrack);
		try {
			db.insert(TABLE_PLAYLIST, null, values);
		} catch (SQLiteException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Points the program's ZPLAYLIST column at a playlist key; a program key that matches no row
	 * updates nothing and raises no error.
	 */
	public void addMusicTrackToProgram(int programId, int musicTrackId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("zplaylist", musicTrackId);
		try {
			db.update(TABLE_PROGRAM, contentValues, "z_pk=" + programId, null);
		} catch (SQLiteException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Returns the program's ZPLAYLIST value, or 0 when the program key matches no row.
	 */
	public int getProgramMusicTrack(int programId) {
		int musicTrackId = 0;
		Cursor cursor = db.rawQuery("select zplaylist from zprogram where z_pk=" + programId, null);
		if (cursor.moveToNext()) {
			musicTrackId = cursor.getInt(cursor.getColumnIndex("ZPLAYLIST"));
		}
		cursor.close();
		return musicTrackId;
	}
	
	/**
	 * Returns null when the key matches no playlist row. Unlike getMusicTracks, the paid flag here
	 * comes straight from the column and ignores the premium preference.
	 */
	public MusicTrack getMusicTrack(int trackId) {
		MusicTrack track = null;
		Cursor cursor = db.rawQuery("select zisinternal, zispaid, ztitle from zplaylist where z_pk=" + trackId, null);
		if (cursor.moveToNext()) {
			track = new MusicTrack();
			track.setId(trackId);
			track.setInternal(cursor.getInt(cursor.getColumnIndex("ZISINTERNAL")) == 1);
			track.setPaid(cursor.getInt(cursor.getColumnIndex("ZISPAID")) == 1);
			track.setTitle(cursor.getString(cursor.getColumnIndex("ZTITLE")));
		}
		cursor.close();
		return track;
	}
	
	/**
	 * Appends a training entry under key max(z_pk)+1 of ZPROGRAMLOG; the date and level title are
	 * stored as the strings the log object holds.
	 */
	public void saveTrainingToLog(ProgramLog log) {
		Cursor cursor = db.rawQuery("select max(z_pk) from zprogramlog", null);
		int max = 0;
		if (cursor.moveToNext()) {
			max = cursor.getInt(0);
		}
		cursor.close();
		ContentValues contentValues = new ContentValues();
		contentValues.put("zduration", log.getDuration());
		contentValues.put("zprogram", log.getProgram());
		contentValues.put("zdate", log.getDate());
		contentValues.put("zname", log.getName());
		contentValues.put("zleveltitle", log.getLevel());
		contentValues.put("z_pk", max + 1);
		try {
		db.insert(TABLE_PROGRAMLOG, null, contentValues);
		} catch (SQLiteException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
	}
	
	public List<ProgramLog> getTrainingLog() {
		List<ProgramLog> list = new ArrayList<ProgramLog>();
		// The first array element names two columns at once; SQLiteDatabase.query joins the array
		// with commas, so the column list sent to SQLite is the same as if they were listed
		// separately.
		Cursor cursor = db.query(TABLE_PROGRAMLOG, new String[] { "z_pk, zduration", "zprogram", "zdate", "zname", "zleveltitle" }, null, null, null, null, null);
		ProgramLog log;
		while (cursor.moveToNext()) {
			log = new ProgramLog();
			log.setDuration(cursor.getInt(cursor.getColumnIndex("ZDURATION")));
			log.setProgram(cursor.getInt(cursor.getColumnIndex("ZPROGRAM")));
			log.setDate(cursor.getString(cursor.getColumnIndex("ZDATE")));
			log.setName(cursor.getString(cursor.getColumnIndex("ZNAME")));
			log.setLevel(cursor.getString(cursor.getColumnIndex("ZLEVELTITLE")));
			log.setId(cursor.getInt(cursor.getColumnIndex("Z_PK")));
			list.add(log);
		}
		cursor.close();
		return list;
	}

	/**
	 * Removes one log entry by key; a key that matches nothing deletes nothing.
	 */
	public void deleteProgramLog(int id) {
		try {
			db.delete(TABLE_PROGRAMLOG, "z_pk=?", new String[] { Integer.toString(id) });
		} catch (SQLiteException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Loads one asana from the current catalog by its z_pk. When no row matches, an empty Asana
	 * without even the id set is returned instead of null.
	 */
	public Asana getAsana(String asanaId) {
		Cursor cursor = db.rawQuery("select zsanskritname as _id, zinformation, zname, zphoto, zvoice, zthumb, zvideo, zisbreathing, zbreathingvideo, zbreathcount, zidentifier, zisown, zfullscreenphoto, zduration " +
				"from asanasbase.zasana where z_pk=?", new String[] { asanaId });
		Asana asana = new Asana();
		if (cursor.moveToNext()) {
			asana.setAsanaSanskritName(cursor.getString(cursor.getColumnIndex("_id")));
			asana.setAsanaInfo(cursor.getString(cursor.getColumnIndex("ZINFORMATION")));
			asana.setAsanaName(cursor.getString(cursor.getColumnIndex("ZNAME")));
			asana.setAsanaPhoto(cursor.getString(cursor.getColumnIndex("ZPHOTO")));
			asana.setAsanaVoice(cursor.getString(cursor.getColumnIndex("ZVOICE")));
			asana.setAsanaThumb(cursor.getString(cursor.getColumnIndex("ZTHUMB")));
			asana.setAsanaVideo(cursor.getString(cursor.getColumnIndex("ZVIDEO")));
			asana.setAsanaBreathingVideo(cursor.getString(cursor.getColumnIndex("ZBREATHINGVIDEO")));
			asana.setBreathing(cursor.getInt(cursor.getColumnIndex("ZISBREATHING")));
			asana.setAsanaIdentifier(cursor.getString(cursor.getColumnIndex("ZIDENTIFIER")));
			asana.setOwn(cursor.getInt(cursor.getColumnIndex("ZISOWN")));
			asana.setAsanaFullscreenPhoto(cursor.getString(cursor.getColumnIndex("ZFULLSCREENPHOTO")));
			asana.setAsanaDuration(cursor.getInt(cursor.getColumnIndex("ZDURATION")));
			asana.setBreathCount(cursor.getInt(cursor.getColumnIndex("ZBREATHCOUNT")));
			asana.setAsanaId(asanaId);
		}
		cursor.close();
		return asana;
	}

	/**
	 * Returns the asanas that are both in the given position type and in the given level, sorted
	 * by Sanskrit name. The intersect works because both halves select the same columns. The input
	 * strings are stored on each result as level and position type.
	 */
	public List<Asana> getAsanas(String poseType, String levelType) {
		List<Asana> asanas = new ArrayList<Asana>();
		Cursor cursor = db.rawQuery("select z_pk, zsanskritname as _id, zthumb, zname, zphoto, zidentifier, zisbreathing from asanasbase.zasana where z_pk in " +
				"(select z_1asanas from asanasbase.z_1positiontypes where z_3positiontypes=?) "
				+ "intersect select z_pk, zsanskritname as _id, zthumb, zname, zphoto, zidentifier, zisbreathing from asanasbase.zasana where z_pk in "
				+ "(select z_1asanas1 from asanasbase.z_1levels where z_2levels=?) order by _id", new String[] { poseType, levelType });
		while (cursor.moveToNext()) {
			Asana asana = new Asana();
			asana.setAsanaLevelName(levelType);
			asana.setAsanaName(cursor.getString(cursor.getColumnIndex("ZNAME")));
			asana.setAsanaPositionType(poseType);
			asana.setAsanaSanskritName(cursor.getString(cursor.getColumnIndex("_id")));
			asana.setAsanaThumb(cursor.getString(cursor.getColumnIndex("ZTHUMB")));
			asana.setAsanaId(cursor.getString(cursor.getColumnIndex("Z_PK")));
			asana.setAsanaPhoto(cursor.getString(cursor.getColumnIndex("ZPHOTO")));
			asana.setAsanaIdentifier(cursor.getString(cursor.getColumnIndex("ZIDENTIFIER")));
			asana.setBreathing(cursor.getInt(cursor.getColumnIndex("ZISBREATHING")));
			asanas.add(asana);
		}
		cursor.close();
		return asanas;
	}

	/**
	 * Returns every position-type key in the current catalog as text; getPositionTypeNames reads
	 * the titles of the same table with a separate query.
	 */
	public List<String> getPositionTypes() {
		List<String> positionTypes = new ArrayList<String>();
		Cursor cursor = db.rawQuery("select z_pk as _id from asanasbase.zasanapositiontype", null);
		while (cursor.moveToNext()) {
			positionTypes.add(cursor.getString(cursor.getColumnIndex("_id")));
		}
		cursor.close();
		return positionTypes;
	}
	
	public List<String> getPositionTypeNames() {
		List<String> positionTypes = new ArrayList<String>();
		Cursor cursor = db.rawQuery("select ztitle as _id from asanasbase.zasanapositiontype", null);
		while (cursor.moveToNext()) {
			positionTypes.add(cursor.getString(cursor.getColumnIndex("_id")));
		}
		cursor.close();
		return positionTypes;
	}

	/**
	 * Maps a level title from the current catalog to its z_pk, or -1 when the title is unknown.
	 */
	public int getPositionLevelByName(String name) {
		Cursor cursor = db.rawQuery("select z_pk as _id from asanasbase.zasanalevel where ztitle=?", new String[] { name });
		int i = -1;
		if (cursor.moveToNext()) {
			i = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return i;
	}
	
	/**
	 * Returns the zidentifier of the level with this title, or -1 when none matches. The
	 * identifier, unlike z_pk, is what links the same level across the language catalogs.
	 */
	public int getPositionLevelIdentifierByName(String name) {
		Cursor cursor = db.rawQuery("select zidentifier as _id from asanasbase.zasanalevel where ztitle=?", new String[] { name });
		int i = -1;
		if (cursor.moveToNext()) {
			i = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return i;
	}
	
	/**
	 * Turns a level identifier into the z_pk used in the current catalog's link tables; -1 when no
	 * level has that identifier.
	 */
	public int getPositionLevelIdByIdentifier(int identifier) {
		Cursor cursor = db.rawQuery("select z_pk as _id from asanasbase.zasanalevel where zidentifier=?", new String[] { String.valueOf(identifier) });
		int i = -1;
		if (cursor.moveToNext()) {
			i = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return i;
	}
	
	/**
	 * Looks the identifier up in asanasbasede, which is attached only when the current language is
	 * en or ru; with lang de that schema does not exist and the query throws.
	 */
	public int getPositionLevelIdByIdentifierDe(int identifier) {
		Cursor cursor = db.rawQuery("select z_pk as _id from asanasbasede.zasanalevel where zidentifier=?", new String[] { String.valueOf(identifier) });
		int i = -1;
		if (cursor.moveToNext()) {
			i = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return i;
	}
	
	/**
	 * Same lookup in asanasbaseen, which is attached only when the current language is ru or de.
	 */
	public int getPositionLevelIdByIdentifierEn(int identifier) {
		Cursor cursor = db.rawQuery("select z_pk as _id from asanasbaseen.zasanalevel where zidentifier=?", new String[] { String.valueOf(identifier) });
		int i = -1;
		if (cursor.moveToNext()) {
			i = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return i;
	}
	
	/**
	 * Same lookup in asanasbaseru, which is attached only when the current language is en or de.
	 */
	public int getPositionLevelIdByIdentifierRu(int identifier) {
		Cursor cursor = db.rawQuery("select z_pk as _id from asanasbaseru.zasanalevel where zidentifier=?", new String[] { String.valueOf(identifier) });
		int i = -1;
		if (cursor.moveToNext()) {
			i = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return i;
	}

	/**
	 * Maps a position-type title from the current catalog to its z_pk, or -1 when the title is
	 * unknown.
	 */
	public int getPositionTypeByName(String name) {
		Cursor cursor = db.rawQuery("select z_pk as _id from asanasbase.zasanapositiontype where ztitle=?", new String[] { name });
		int i = -1;
		if (cursor.moveToNext()) {
			i = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return i;
	}
	
	/**
	 * Returns the zidentifier of the position type with this title, or -1 when none matches.
	 */
	public int getPositionTypeIdentifierByName(String name) {
		Cursor cursor = db.rawQuery("select zidentifier as _id from asanasbase.zasanapositiontype where ztitle=?", new String[] { name });
		int i = -1;
		if (cursor.moveToNext()) {
			i = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return i;
	}

	/**
	 * Turns a position-type identifier into the z_pk of the current catalog, or -1 when none
	 * matches; the De, En and Ru variants below need the matching schema to be attached.
	 */
	public int getPositionTypeIdByIdentifier(int identifier) {
		Cursor cursor = db.rawQuery("select z_pk as _id from asanasbase.zasanapositiontype where zidentifier=?", new String[] { String.valueOf(identifier) });
		int i = -1;
		if (cursor.moveToNext()) {
			i = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return i;
	}
	
	public int getPositionTypeIdByIdentifierDe(int identifier) {
		Cursor cursor = db.rawQuery("select z_pk as _id from asanasbasede.zasanapositiontype where zidentifier=?", new String[] { String.valueOf(identifier) });
		int i = -1;
		if (cursor.moveToNext()) {
			i = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return i;
	}
	
	public int getPositionTypeIdByIdentifierEn(int identifier) {
		Cursor cursor = db.rawQuery("select z_pk as _id from asanasbaseen.zasanapositiontype where zidentifier=?", new String[] { String.valueOf(identifier) });
		int i = -1;
		if (cursor.moveToNext()) {
			i = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return i;
	}
	
	public int getPositionTypeIdByIdentifierRu(int identifier) {
		Cursor cursor = db.rawQuery("select z_pk as _id from asanasbaseru.zasanapositiontype where zidentifier=?", new String[] { String.valueOf(identifier) });
		int i = -1;
		if (cursor.moveToNext()) {
			i = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return i;
	}

	/**
	 * Returns every level key of the current catalog as text, suitable as the levelType argument
	 * of getAsanas.
	 */
	public List<String> getLevels() {
		List<String> levels = new ArrayList<String>();
		Cursor cursor = db.rawQuery("select z_pk as _id from asanasbase.zasanalevel", null);
		while (cursor.moveToNext()) {
			levels.add(cursor.getString(cursor.getColumnIndex("_id")));
		}
		cursor.close();
		return levels;
	}

	public List<String> getLevelNames() {
		List<String> levels = new ArrayList<String>();
		Cursor cursor = db.rawQuery("select ztitle as _id from asanasbase.zasanalevel", null);
		while (cursor.moveToNext()) {
			levels.add(cursor.getString(cursor.getColumnIndex("_id")));
		}
		cursor.close();
		return levels;
	}

	/**
	 * Adds a user-made asana to the current catalog with its level and position-type links, then
	 * repeats the insert in the other two language catalogs. The new key is the same in all three
	 * catalogs. Level and type keys are found per catalog through the language-neutral
	 * identifiers.
	 */
	public void addOwnAsana(Asana ownAsana) {
		int level;
		int type;
		String lang = PreferenceManager.getDefaultSharedPreferences(mContext).getString("lang", "");
		// A level identifier of -1 means the asana carries only titles, so keys are found by title
		// in the current catalog; otherwise the identifiers are used directly.
		if (!(ownAsana.getAsanaLeveIdentifier() == -1)) {
			level = getPositionLevelIdByIdentifier(ownAsana.getAsanaLeveIdentifier());
			type = getPositionTypeIdByIdentifier(ownAsana.getAsanaTypeIdentifier());
		} else {
			level = getPositionLevelByName(ownAsana.getAsanaLevelName());
			type = getPositionTypeByName(ownAsana.getAsanaTypeName());
		}
		int ownAsanaId = 0;
		Cursor c;
		// Both branches read the Russian catalog, because when lang is ru that catalog is the one
		// attached as asanasbase. The new key is therefore always one above the Russian catalog's
		// largest key.
		if (!lang.equals("ru")) {
			c = db.rawQuery("select max(z_pk) from asanasbaseru.zasana", null);
		} else {
			c = db.rawQuery("select max(z_pk) from asanasbase.zasana", null);
		}
		if (c.moveToNext()) {
			ownAsanaId = c.getInt(0);
		}
		c.close();
		beginTransaction(db);
		try {
			// Columns are bound in the order listed: the new key, zisown 1, and then the asana's
			// fields. The photo is stored in both zphoto and zfullscreenphoto, and zduration is
			// the fixed text 40.
			db.execSQL(
					"insert into asanasbase.zasana (z_pk, zisown, zinformation, zsanskritname, zphoto, zname, zvideo, zthumb, zvoice, zfullscreenphoto, zidentifier, zduration) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new String[] {
							Integer.toString(ownAsanaId + 1),
							"1",
							ownAsana.getAsanaInfo(),
							ownAsana.getAsanaSanskritName(),
							ownAsana.getAsanaPhoto(),
							ownAsana.getAsanaName(),
							ownAsana.getAsanaVideo(),
							ownAsana.getAsanaThumb(),
							ownAsana.getAsanaVoice(),
							ownAsana.getAsanaPhoto(),
							ownAsana.getAsanaIdentifier(), "40" });

			// Link rows tie the new key to the level and position-type keys found above; a lookup
			// that failed inserts -1.
			db.execSQL(
					"insert into asanasbase.z_1levels (z_1asanas1, z_2levels) values (?, ?)",
					new String[] { Integer.toString(ownAsanaId + 1),
							Integer.toString(level) });

			db.execSQL(
					"insert into asanasbase.z_1positiontypes (z_1asanas, z_3positiontypes) values (?, ?);",
					new String[] { Integer.toString(ownAsanaId + 1),
							Integer.toString(type) });
		} catch (Exception e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
			rollback(db);
		} finally {
			commit(db);
		}
		// The mirror catalogs are matched by identifier. When the asana only carried titles, the
		// identifiers are read from the current catalog's tables by title, which gives 0 for an
		// unknown title.
		int levelIdentifier;
		int posIdentifier;
		if (!(ownAsana.getAsanaLeveIdentifier() == -1)) {
			levelIdentifier = ownAsana.getAsanaLeveIdentifier();
			posIdentifier = ownAsana.getAsanaTypeIdentifier();
		} else {
			levelIdentifier = getAsanaLevelIdentifierByName(ownAsana.getAsanaLevelName());
			posIdentifier = getAsanaTypeIdentifierByName(ownAsana.getAsanaTypeName());
		}
		// Fills the two catalogs that are not the current language; with any lang other than ru,
		// en or de no mirror is written.
		if (lang.equals("ru")) {
			addOwnAsanaDe(ownAsana, ownAsanaId, levelIdentifier, posIdentifier);
			addOwnAsanaEn(ownAsana, ownAsanaId, levelIdentifier, posIdentifier);
		} else if (lang.equals("en")) {
			addOwnAsanaDe(ownAsana, ownAsanaId, levelIdentifier, posIdentifier);
			addOwnAsanaRu(ownAsana, ownAsanaId, levelIdentifier, posIdentifier);
		} else if (lang.equals("de")) {
			addOwnAsanaEn(ownAsana, ownAsanaId, levelIdentifier, posIdentifier);
			addOwnAsanaRu(ownAsana, ownAsanaId, levelIdentifier, posIdentifier);
		}
	}

	/**
	 * Receives the maximum key found by addOwnAsana, not the new key, and adds one itself so the
	 * English row matches the key used in the current catalog.
	 */
	public void addOwnAsanaEn(Asana ownAsana, int ownAsanaId,
			int asanaLevelIdentifier, int asanaTypeIdentifier) {
		// Converts the shared identifiers into the English catalog's own level and position-type
		// keys, which can differ from the keys in other catalogs.
		int level = getPositionLevelIdByIdentifierEn(asanaLevelIdentifier);
		int type = getPositionTypeIdByIdentifierEn(asanaTypeIdentifier);
		beginTransaction(db);
		try {
			db.execSQL(
					"insert into asanasbaseen.zasana (z_pk, zisown, zinformation, zsanskritname, zphoto, zname, zvideo, zthumb, zvoice, zfullscreenphoto, zidentifier, zduration) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new String[] {
							Integer.toString(ownAsanaId + 1),
							"1",
							ownAsana.getAsanaInfo(),
							ownAsana.getAsanaSanskritName(),
							ownAsana.getAsanaPhoto(),
							ownAsana.getAsanaName(),
							ownAsana.getAsanaVideo(),
							ownAsana.getAsanaThumb(),
							ownAsana.getAsanaVoice(),
							ownAsana.getAsanaPhoto(),
							ownAsana.getAsanaIdentifier(), "40" });

			db.execSQL(
					"insert into asanasbaseen.z_1levels (z_1asanas1, z_2levels) values (?, ?)",
					new String[] { Integer.toString(ownAsanaId + 1),
							Integer.toString(level) });

			db.execSQL(
					"insert into asanasbaseen.z_1positiontypes (z_1asanas, z_3positiontypes) values (?, ?);",
					new String[] { Integer.toString(ownAsanaId + 1),
							Integer.toString(type) });
		} catch (Exception e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
			rollback(db);
		} finally {
			commit(db);
		}
	}

	/**
	 * German counterpart of addOwnAsanaEn; ownAsanaId is again the prior maximum, and one is added
	 * for the inserted key.
	 */
	public void addOwnAsanaDe(Asana ownAsana, int ownAsanaId,
			int asanaLevelIdentifier, int asanaTypeIdentifier) {
		int level = getPositionLevelIdByIdentifierDe(asanaLevelIdentifier);
		int type = getPositionTypeIdByIdentifierDe(asanaTypeIdentifier);
		beginTransaction(db);
		try {
			db.execSQL(
					"insert into asanasbasede.zasana (z_pk, zisown, zinformation, zsanskritname, zphoto, zname, zvideo, zthumb, zvoice, zfullscreenphoto, zidentifier, zduration) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new String[] {
							Integer.toString(ownAsanaId + 1),
							"1",
							ownAsana.getAsanaInfo(),
							ownAsana.getAsanaSanskritName(),
							ownAsana.getAsanaPhoto(),
							ownAsana.getAsanaName(),
							ownAsana.getAsanaVideo(),
							ownAsana.getAsanaThumb(),
							ownAsana.getAsanaVoice(),
							ownAsana.getAsanaPhoto(),
							ownAsana.getAsanaIdentifier(), "40" });

			db.execSQL("insert into asanasbasede.z_1levels (z_1asanas1, z_2levels) values (?, ?)",
					new String[] { Integer.toString(ownAsanaId + 1),
							Integer.toString(level) });

			db.execSQL(
					"insert into asanasbasede.z_1positiontypes (z_1asanas, z_3positiontypes) values (?, ?);",
					new String[] { Integer.toString(ownAsanaId + 1),
							Integer.toString(type) });
		} catch (Exception e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
			rollback(db);
		} finally {
			commit(db);
		}
	}

	/**
	 * Russian counterpart of addOwnAsanaEn, writing into asanasbaseru under key ownAsanaId plus
	 * one.
	 */
	public void addOwnAsanaRu(Asana ownAsana, int ownAsanaId,
			int asanaLevelIdentifier, int asanaTypeIdentifier) {
		int level = getPositionLevelIdByIdentifierRu(asanaLevelIdentifier);
		int type = getPositionTypeIdByIdentifierRu(asanaTypeIdentifier);
		beginTransaction(db);
		try {
			db.execSQL(
					"insert into asanasbaseru.zasana (z_pk, zisown, zinformation, zsanskritname, zphoto, zname, zvideo, zthumb, zvoice, zfullscreenphoto, zidentifier, zduration) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new String[] {
							Integer.toString(ownAsanaId + 1),
							"1",
							ownAsana.getAsanaInfo(),
							ownAsana.getAsanaSanskritName(),
							ownAsana.getAsanaPhoto(),
							ownAsana.getAsanaName(),
							ownAsana.getAsanaVideo(),
							ownAsana.getAsanaThumb(),
							ownAsana.getAsanaVoice(),
							ownAsana.getAsanaPhoto(),
							ownAsana.getAsanaIdentifier(), "40" });
			db.execSQL(
					"insert into asanasbaseru.z_1levels (z_1asanas1, z_2levels) values (?, ?)",
					new String[] { Integer.toString(ownAsanaId + 1),
							Integer.toString(level) });

			db.execSQL(
					"insert into asanasbaseru.z_1positiontypes (z_1asanas, z_3positiontypes) values (?, ?);",
					new String[] { Integer.toString(ownAsanaId + 1),
							Integer.toString(type) });
		} catch (Exception e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
			rollback(db);
		} finally {
			commit(db);
		}
	}

	/**
	 * True when the current catalog has an asana with this identifier, including built-in ones.
	 */
	public boolean isAsanaExists(String identifier) {
		boolean isExists = false;
		Cursor c = db.rawQuery("select * from asanasbase.zasana where zidentifier=?", new String[] {identifier});
		if (c.moveToNext()) {
			isExists = true;
		}
		c.close();
		return isExists;
	}
	
	/**
	 * Rewrites an asana's text and media fields and its level and position-type links in the
	 * current catalog, then repeats the change in the other two catalogs under the same z_pk. The
	 * photo is also written to zfullscreenphoto.
	 */
	public void updateAsana(Asana updatedAsana) {
		String lang = PreferenceManager.getDefaultSharedPreferences(mContext).getString("lang", "");
		ContentValues asanaValues = new ContentValues();
		asanaValues.put("zinformation", updatedAsana.getAsanaInfo());
		asanaValues.put("zsanskritname", updatedAsana.getAsanaSanskritName());
		asanaValues.put("zphoto", updatedAsana.getAsanaPhoto());
		asanaValues.put("zname", updatedAsana.getAsanaName());
		asanaValues.put("zvideo", updatedAsana.getAsanaVideo());
		asanaValues.put("zthumb", updatedAsana.getAsanaThumb());
		asanaValues.put("zvoice", updatedAsana.getAsanaVoice());
		asanaValues.put("zfullscreenphoto", updatedAsana.getAsanaPhoto());

		ContentValues asanaTypeValues = new ContentValues();
		// Title lookups run before the transaction starts; an unknown title yields -1, which is
		// then written into the link table.
		asanaTypeValues.put("z_3positiontypes", getPositionTypeByName(updatedAsana.getAsanaTypeName()));

		ContentValues asanaLevelValues = new ContentValues();
		asanaLevelValues.put("z_2levels", getPositionLevelByName(updatedAsana.getAsanaLevelName()));
		beginTransaction(db);
		try {
			// The asana id is pasted into each where clause, so it must be the numeric z_pk text
			// that getAsana and getAsanas store on the bean.
			db.update("asanasbase.zasana", asanaValues, "z_pk=" + updatedAsana.getAsanaId(), null);
			db.update("asanasbase.z_1positiontypes", asanaTypeValues, "z_1asanas=" + updatedAsana.getAsanaId(), null);
			db.update("asanasbase.z_1levels", asanaLevelValues, "z_1asanas1=" + updatedAsana.getAsanaId(), null);
			// Mirror catalogs receive identifiers, not keys, because level and type keys differ
			// between languages while identifiers match.
			int levelIdentifier = getAsanaLevelIdentifierByName(updatedAsana.getAsanaLevelName());
			int posIdentifier = getAsanaTypeIdentifierByName(updatedAsana.getAsanaTypeName());
			if (lang.equals("ru")) {
				updateAsanaDe(updatedAsana, levelIdentifier, posIdentifier);
				updateAsanaEn(updatedAsana, levelIdentifier, posIdentifier);
			} else if (lang.equals("en")) {
				updateAsanaDe(updatedAsana, levelIdentifier, posIdentifier);
				updateAsanaRu(updatedAsana, levelIdentifier, posIdentifier);
			} else if (lang.equals("de")) {
				updateAsanaRu(updatedAsana, levelIdentifier, posIdentifier);
				updateAsanaEn(updatedAsana, levelIdentifier, posIdentifier);
			}
		} catch (SQLException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
			rollback(db);
		} finally {
			commit(db);
		}
	}
	
	/**
	 * Applies the same field values as updateAsana to asanasbasede, with the level and type keys
	 * converted from identifiers for that catalog.
	 */
	public void updateAsanaDe(Asana updatedAsana, int asanaLevelIdentifier, int asanaTypeIdentifier) {
		ContentValues asanaValues = new ContentValues();
		asanaValues.put("zinformation", updatedAsana.getAsanaInfo());
		asanaValues.put("zsanskritname", updatedAsana.getAsanaSanskritName());
		asanaValues.put("zphoto", updatedAsana.getAsanaPhoto());
		asanaValues.put("zname", updatedAsana.getAsanaName());
		asanaValues.put("zvideo", updatedAsana.getAsanaVideo());
		asanaValues.put("zthumb", updatedAsana.getAsanaThumb());
		asanaValues.put("zvoice", updatedAsana.getAsanaVoice());
		asanaValues.put("zfullscreenphoto", updatedAsana.getAsanaPhoto());

		ContentValues asanaTypeValues = new ContentValues();
		asanaTypeValues.put("z_3positiontypes", getPositionTypeIdByIdentifierDe(asanaTypeIdentifier));

		ContentValues asanaLevelValues = new ContentValues();
		asanaLevelValues.put("z_2levels", getPositionLevelIdByIdentifierDe(asanaLevelIdentifier));
		beginTransaction(db);
		try {
			db.update("asanasbasede.zasana", asanaValues, "z_pk=" + updatedAsana.getAsanaId(), null);
			db.update("asanasbasede.z_1positiontypes", asanaTypeValues, "z_1asanas=" + updatedAsana.getAsanaId(), null);
			db.update("asanasbasede.z_1levels", asanaLevelValues, "z_1asanas1=" + updatedAsana.getAsanaId(), null);
		} catch (SQLException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
			rollback(db);
		} finally {
			commit(db);
		}
	}
	
	/**
	 * English counterpart of updateAsanaDe, writing into asanasbaseen.
	 */
	public void updateAsanaEn(Asana updatedAsana, int asanaLevelIdentifier, int asanaTypeIdentifier) {
		ContentValues asanaValues = new ContentValues();
		asanaValues.put("zinformation", updatedAsana.getAsanaInfo());
		asanaValues.put("zsanskritname", updatedAsana.getAsanaSanskritName());
		asanaValues.put("zphoto", updatedAsana.getAsanaPhoto());
		asanaValues.put("zname", updatedAsana.getAsanaName());
		asanaValues.put("zvideo", updatedAsana.getAsanaVideo());
		asanaValues.put("zthumb", updatedAsana.getAsanaThumb());
		asanaValues.put("zvoice", updatedAsana.getAsanaVoice());
		asanaValues.put("zfullscreenphoto", updatedAsana.getAsanaPhoto());

		ContentValues asanaTypeValues = new ContentValues();
		asanaTypeValues.put("z_3positiontypes", getPositionTypeIdByIdentifierEn(asanaTypeIdentifier));

		ContentValues asanaLevelValues = new ContentValues();
		asanaLevelValues.put("z_2levels", getPositionLevelIdByIdentifierEn(asanaLevelIdentifier));
		beginTransaction(db);
		try {
			db.update("asanasbaseen.zasana", asanaValues, "z_pk=" + updatedAsana.getAsanaId(), null);
			db.update("asanasbaseen.z_1positiontypes", asanaTypeValues, "z_1asanas=" + updatedAsana.getAsanaId(), null);
			db.update("asanasbaseen.z_1levels", asanaLevelValues, "z_1asanas1=" + updatedAsana.getAsanaId(), null);
		} catch (SQLException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
			rollback(db);
		} finally {
			commit(db);
		}
	}
	
	/**
	 * Russian counterpart of updateAsanaDe, writing into asanasbaseru.
	 */
	public void updateAsanaRu(Asana updatedAsana, int asanaLevelIdentifier, int asanaTypeIdentifier) {
		ContentValues asanaValues = new ContentValues();
		asanaValues.put("zinformation", updatedAsana.getAsanaInfo());
		asanaValues.put("zsanskritname", updatedAsana.getAsanaSanskritName());
		asanaValues.put("zphoto", updatedAsana.getAsanaPhoto());
		asanaValues.put("zname", updatedAsana.getAsanaName());
		asanaValues.put("zvideo", updatedAsana.getAsanaVideo());
		asanaValues.put("zthumb", updatedAsana.getAsanaThumb());
		asanaValues.put("zvoice", updatedAsana.getAsanaVoice());
		asanaValues.put("zfullscreenphoto", updatedAsana.getAsanaPhoto());

		ContentValues asanaTypeValues = new ContentValues();
		asanaTypeValues.put("z_3positiontypes", getPositionTypeIdByIdentifierRu(asanaTypeIdentifier));

		ContentValues asanaLevelValues = new ContentValues();
		asanaLevelValues.put("z_2levels", getPositionLevelIdByIdentifierRu(asanaLevelIdentifier));
		beginTransaction(db);
		try {
			db.update("asanasbaseru.zasana", asanaValues, "z_pk=" + updatedAsana.getAsanaId(), null);
			db.update("asanasbaseru.z_1positiontypes", asanaTypeValues, "z_1asanas=" + updatedAsana.getAsanaId(), null);
			db.update("asanasbaseru.z_1levels", asanaLevelValues, "z_1asanas1=" + updatedAsana.getAsanaId(), null);
		} catch (SQLException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
			rollback(db);
		} finally {
			commit(db);
		}
	}
	
	/**
	 * Removes an asana and its level and position-type links from the current catalog. Every pose
	 * that uses its identifier is deleted, along with that pose's program links, so programs lose
	 * the pose rather than keep a dangling one. The same catalog rows are then removed from the
	 * other language catalogs.
	 */
	public boolean deleteAsana(String asanaId, String identifier) {
		String lang = PreferenceManager.getDefaultSharedPreferences(mContext).getString("lang", "");
		boolean b = true;
		beginTransaction(db);
		try {
			db.execSQL("delete from asanasbase.zasana where z_pk=?", new String[] { asanaId });
			
			db.execSQL("delete from asanasbase.z_1levels where z_1asanas1=?", new String[] { asanaId });
			
			db.execSQL("delete from asanasbase.z_1positiontypes where z_1asanas=?", new String[] { asanaId });
			
			// Pose keys are collected first and deleted afterwards, so the cursor is never read
			// while its rows are being removed.
			List<Integer> poses = new ArrayList<Integer>();
			Cursor cursor = db.rawQuery("select z_pk from zpose where zasanaidentifier=?", new String[] {identifier});
			while (cursor.moveToNext()) {
				int pose = cursor.getInt(cursor.getColumnIndex("Z_PK"));
				poses.add(pose);
			}
			for (Iterator<Integer> i = poses.iterator(); i.hasNext();) {
				Integer p = i.next();
				db.delete("Z_2PROGRAM", "z_2poses=?", new String[] {String.valueOf(p)});
				db.delete("ZPOSE", "z_pk=?", new String[] {String.valueOf(p)});
			}
			// Which two mirrors run depends on lang, as in addOwnAsana; any other value leaves the
			// other catalogs untouched.
			if (lang.equals("ru")) {
				deleteAsanaDe(asanaId);
				deleteAsanaEn(asanaId);
			} else if (lang.equals("en")) {
				deleteAsanaDe(asanaId);
				deleteAsanaRu(asanaId);
			} else if (lang.equals("de")) {
				deleteAsanaRu(asanaId);
				deleteAsanaEn(asanaId);
			}
		} catch (Exception e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
			rollback(db);
		} finally {
			commit(db);
		}
		// b is never changed, so the method returns true even when an exception was caught and
		// rolled back.
		return b;
	}
	
	/**
	 * Deletes the German catalog row and its two link rows by z_pk; like deleteAsana, it returns
	 * true in every case.
	 */
	public boolean deleteAsanaDe(String asanaId) {
		boolean b = true;
		beginTransaction(db);
		try {
			db.execSQL("delete from asanasbasede.zasana where z_pk=?", new String[] { asanaId });
			db.execSQL("delete from asanasbasede.z_1levels where z_1asanas1=?", new String[] { asanaId });
			db.execSQL("delete from asanasbasede.z_1positiontypes where z_1asanas=?", new String[] { asanaId });
		} catch (Exception e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
			rollback(db);
		} finally {
			commit(db);
		}
		return b;
	}
	
	public boolean deleteAsanaEn(String asanaId) {
		boolean b = true;
		beginTransaction(db);
		try {
			db.execSQL("delete from asanasbaseen.zasana where z_pk=?", new String[] { asanaId });
			db.execSQL("delete from asanasbaseen.z_1levels where z_1asanas1=?", new String[] { asanaId });
			db.execSQL("delete from asanasbaseen.z_1positiontypes where z_1asanas=?", new String[] { asanaId });
		} catch (Exception e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
			rollback(db);
		} finally {
			commit(db);
		}
		return b;
	}
	
	public boolean deleteAsanaRu(String asanaId) {
		boolean b = true;
		beginTransaction(db);
		try {
			db.execSQL("delete from asanasbaseru.zasana where z_pk=?", new String[] { asanaId });
			db.execSQL("delete from asanasbaseru.z_1levels where z_1asanas1=?", new String[] { asanaId });
			db.execSQL("delete from asanasbaseru.z_1positiontypes where z_1asanas=?", new String[] { asanaId });
		} catch (Exception e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
			rollback(db);
		} finally {
			commit(db);
		}
		return b;
	}

	/**
	 * Returns the title of the asana's level in the current catalog, the first one if several link
	 * rows exist, or an empty string when it has none.
	 */
	public String getAsanaLevel(String asanaId) {
		Cursor c = db.rawQuery("select ztitle from asanasbase.zasanalevel where z_pk in (select z_2levels from asanasbase.z_1levels where z_1asanas1=?)", new String[] { asanaId });
		String level = "";
		if (c.moveToNext()) {
			level = c.getString(0);
		}
		c.close();
		return level;
	}

	/**
	 * Returns the level identifier for a title, or 0 when no level matches, unlike
	 * getPositionLevelIdentifierByName, which returns -1 in that case.
	 */
	public int getAsanaLevelIdentifierByName(String level) {
		Cursor c = db.rawQuery("select zidentifier from asanasbase.zasanalevel where ztitle=?", new String[] { level });
		int iLevel = 0;
		if (c.moveToNext()) {
			iLevel = c.getInt(0);
		}
		c.close();
		return iLevel;
	}
	
	/**
	 * Returns the position-type identifier for a title, or 0 when nothing matches.
	 */
	public int getAsanaTypeIdentifierByName(String type) {
		Cursor c = db.rawQuery("select zidentifier from asanasbase.zasanapositiontype where ztitle=?", new String[] { type });
		int iType = 0;
		if (c.moveToNext()) {
			iType = c.getInt(0);
		}
		c.close();
		return iType;
	}
	
	/**
	 * Returns the title of the asana's position type in the current catalog, or an empty string
	 * when it has none.
	 */
	public String getAsanaType(String asanaId) {
		Cursor c = db.rawQuery("select ztitle from asanasbase.zasanapositiontype where z_pk in (select z_3positiontypes from asanasbase.z_1positiontypes where z_1asanas=?);", new String[] { asanaId });
		String type = "";
		if (c.moveToNext()) {
			type = c.getString(0);
		}
		c.close();
		return type;
	}

	/**
	 * Loads the whole current catalog sorted by Sanskrit name; the information text and voice
	 * columns are not read here.
	 */
	public List<Asana> getAllAsanasOrderBySanskritName() {
		List<Asana> asanas = new ArrayList<Asana>();
		Cursor cursor = db.rawQuery("select zsanskritname as _id, zname, zthumb, z_pk, zphoto, zfullscreenphoto, zduration, zidentifier, zisbreathing, zbreathcount, zvideo, zbreathingvideo from asanasbase.zasana order by zsanskritname", null);
		Asana asana;
		while (cursor.moveToNext()) {
			asana = new Asana();
			asana.setAsanaName(cursor.getString(cursor.getColumnIndex("ZNAME")));
			asana.setAsanaSanskritName(cursor.getString(cursor.getColumnIndex("_id")));
			asana.setAsanaThumb(cursor.getString(cursor.getColumnIndex("ZTHUMB")));
			asana.setAsanaId(cursor.getString(cursor.getColumnIndex("Z_PK")));
			asana.setAsanaPhoto(cursor.getString(cursor.getColumnIndex("ZPHOTO")));
			asana.setAsanaDuration(cursor.getInt(cursor.getColumnIndex("ZDURATION")));
			asana.setAsanaIdentifier(cursor.getString(cursor.getColumnIndex("ZIDENTIFIER")));
			asana.setBreathing(cursor.getInt(cursor.getColumnIndex("ZISBREATHING")));
			asana.setBreathCount(cursor.getInt(cursor.getColumnIndex("ZBREATHCOUNT")));
			asana.setAsanaVideo(cursor.getString(cursor.getColumnIndex("ZVIDEO")));
			asana.setAsanaBreathingVideo(cursor.getString(cursor.getColumnIndex("ZBREATHINGVIDEO")));
			asana.setAsanaFullscreenPhoto(cursor.getString(cursor.getColumnIndex("ZFULLSCREENPHOTO")));
			asanas.add(asana);
		}
		cursor.close();
		return asanas;
	}
	
	/**
	 * Looks up the asana with the fixed identifier 110 and marks it as the relax pose. When no row
	 * matches, an empty Asana without that mark is returned.
	 */
	public Asana getRelaxAsana() {
		Asana asana = new Asana();
		Cursor cursor = db.rawQuery("select z_pk, zsanskritname, zname, zphoto, zfullscreenphoto, zidentifier, zvideo from asanasbase.zasana where zidentifier=?", new String[] {"110"});
		if (cursor.moveToNext()) {
			asana.setAsanaSanskritName(cursor.getString(cursor.getColumnIndex("ZSANSKRITNAME")));
			asana.setAsanaName(cursor.getString(cursor.getColumnIndex("ZNAME")));
			asana.setAsanaPhoto(cursor.getString(cursor.getColumnIndex("ZPHOTO")));
			asana.setAsanaFullscreenPhoto(cursor.getString(cursor.getColumnIndex("ZFULLSCREENPHOTO")));
			asana.setAsanaIdentifier(cursor.getString(cursor.getColumnIndex("ZIDENTIFIER")));
			asana.setAsanaVideo(cursor.getString(cursor.getColumnIndex("ZVIDEO")));
			asana.setAsanaId(cursor.getString(cursor.getColumnIndex("Z_PK")));
			asana.setRelaxPose(true);
		}
		cursor.close();
		return asana;
	}
	
	/**
	 * Reads zsanskritvoice from the first options row, or 0 when the table is empty.
	 */
	public int isSanskritVoice() {
		int code = 0;
		Cursor c = db.query(TABLE_OPTIONS, new String[] {"zsanskritvoice"}, null, null, null, null, null);
		if (c.moveToNext()) {
			code = c.getInt(c.getColumnIndex("ZSANSKRITVOICE"));
		}
		c.close();
		return code;
	}

	/**
	 * Writes to the options row with z_pk 1 only; when no such row exists the update changes
	 * nothing.
	 */
	public void setSanskritVoice(int poseVoicingNameIndex) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("zsanskritvoice", poseVoicingNameIndex);
		try {
			db.update(TABLE_OPTIONS, contentValues, "z_pk=1", null);
		} catch (SQLiteException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
	}

	/**
	 * True only when the stored value is exactly 1; any other value or an empty table gives false.
	 */
	public boolean isTeacherVoice() {
		boolean isTeacherVoice = false;
		Cursor c = db.query(TABLE_OPTIONS, new String[] { "zteachervoice" }, null, null, null, null, null);
		if (c.moveToNext()) {
			if (c.getInt(c.getColumnIndex("ZTEACHERVOICE")) == 1) {
				isTeacherVoice = true;
			} else {
				isTeacherVoice = false;
			}
		}
		c.close();
		return isTeacherVoice;
	}

	public void setTeacherVoice(boolean teacherVoice) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("zteachervoice", teacherVoice ? 1 : 0);
		try {
			db.update(TABLE_OPTIONS, contentValues, "z_pk=1", null);
		} catch (SQLiteException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Same pattern as isTeacherVoice for the zplayvideoatstart flag.
	 */
	public boolean isVideoInTraining() {
		boolean isVideoInTraining = false;
		Cursor c = db.query(TABLE_OPTIONS, new String[] {"zplayvideoatstart"}, null, null, null, null, null);
		if (c.moveToNext()) {
			if (c.getInt(c.getColumnIndex("ZPLAYVIDEOATSTART")) == 1) {
				isVideoInTraining = true;
			} else {
				isVideoInTraining = false;
			}
		}
		c.close();
		return isVideoInTraining;
	}
	
	public void setVideoInTraining(boolean videoInTraining) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("zplayvideoatstart", videoInTraining ? 1 : 0);
		try {
			db.update(TABLE_OPTIONS, contentValues, "z_pk=1", null);
		} catch (SQLiteException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Returns the stored ztimerperiodtype code as is, or 0 when the options table is empty.
	 */
	public int getTimerPeriod() {
		int timerPeriod = 0;
		Cursor c = db.query(TABLE_OPTIONS, new String[] {"ztimerperiodtype"}, null, null, null, null, null);
		if (c.moveToNext()) {
			timerPeriod = c.getInt(c.getColumnIndex("ZTIMERPERIODTYPE"));
		}
		c.close();
		return timerPeriod;
	}

	public void setTimerPeriod(int timerPeriod) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("ztimerperiodtype", timerPeriod);
		try {
			db.update(TABLE_OPTIONS, contentValues, "z_pk=1", null);
		} catch (SQLiteException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * True only when zrelaxposeenabled holds 1.
	 */
	public boolean isRelaxPoseEnabled() {
		boolean relaxPoseEnabled = false;
		Cursor c = db.query(TABLE_OPTIONS, new String[] {"zrelaxposeenabled"}, null, null, null, null, null);
		if (c.moveToNext()) {
			if (c.getInt(c.getColumnIndex("ZRELAXPOSEENABLED")) == 1) {
				relaxPoseEnabled = true;
			} else {
				relaxPoseEnabled = false;
			}
		}
		c.close();
		return relaxPoseEnabled;
	}

	public void setRelaxPoseEnabled(boolean relaxPoseEnabled) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("zrelaxposeenabled", relaxPoseEnabled ? 1 : 0);
		try {
			db.update(TABLE_OPTIONS, contentValues, "z_pk=1", null);
		} catch (SQLiteException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Returns an empty string both when the options table is empty and when the stored column is
	 * NULL, so callers never receive null.
	 */
	public String getRelaxTrackIdentifier() {
		String relaxPoseTrackidentifier = "";
		Cursor c = db.query(TABLE_OPTIONS, new String[] {"zrelaxtrackidentifier"}, null, null, null, null, null);
		if (c.moveToNext()) {
			relaxPoseTrackidentifier = c.getString(c.getColumnIndex("ZRELAXTRACKIDENTIFIER"));
		}
		c.close();
		if (relaxPoseTrackidentifier == null) {
			relaxPoseTrackidentifier = "";
		}
		return relaxPoseTrackidentifier;
	}

	public void setRelaxTrackIdentifier(String relaxTrackIdentifier) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("zrelaxtrackidentifier", relaxTrackIdentifier);
		try {
			db.update(TABLE_OPTIONS, contentValues, "z_pk=1", null);
		} catch (SQLiteException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Returns zrelaxposeduration from the first options row, or 0 when there is none.
	 */
	public int getRelaxPoseDuration() {
		int relaxPoseDuration = 0;
		Cursor c = db.query(TABLE_OPTIONS, new String[] {"zrelaxposeduration"}, null, null, null, null, null);
		if (c.moveToNext()) {
			relaxPoseDuration = c.getInt(c.getColumnIndex("ZRELAXPOSEDURATION"));
		}
		c.close();
		return relaxPoseDuration;
	}

	public void setRelaxPoseDuration(int relaxPoseDuration) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("zrelaxposeduration", relaxPoseDuration);
		try {
			db.update(TABLE_OPTIONS, contentValues, "z_pk=1", null);
		} catch (SQLiteException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Profile data shares the options row with the settings; zgroup is loaded into the gender
	 * field. With no row, a blank User is returned.
	 */
	public User getUser() {
		User user = new User();
		Cursor cursor = db.rawQuery("select zname, zemail, zpassword, zage, zweight, zheight, zmeasurementsystem, zgroup from options.zoptions", null);
		if (cursor.moveToNext()) {
			user.setName(cursor.getString(cursor.getColumnIndex("ZNAME")));
			user.setEmail(cursor.getString(cursor.getColumnIndex("ZEMAIL")));
			user.setPassword(cursor.getString(cursor.getColumnIndex("ZPASSWORD")));
			user.setAge(cursor.getInt(cursor.getColumnIndex("ZAGE")));
			user.setWeight(cursor.getString(cursor.getColumnIndex("ZWEIGHT")));
			user.setHeight(cursor.getString(cursor.getColumnIndex("ZHEIGHT")));
			user.setMeasurementSystem(cursor.getInt(cursor.getColumnIndex("ZMEASUREMENTSYSTEM")));
			user.setGender(cursor.getInt(cursor.getColumnIndex("ZGROUP")));
		}
		cursor.close();
		return user;
	}
	
	/**
	 * Writes every profile field to options row 1, and saving the gender into zgroup mirrors
	 * getUser.
	 */
	public void saveUser(User user) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("zname", user.getName());
		contentValues.put("zemail", user.getEmail());
		contentValues.put("zpassword", user.getPassword());
		contentValues.put("zage", user.getAge());
		contentValues.put("zweight", user.getWeight());
		contentValues.put("zheight", user.getHeight());
		contentValues.put("zmeasurementsystem", user.getMeasurementSystem());
		contentValues.put("zgroup", user.getGender());
		try {
			db.update(TABLE_OPTIONS, contentValues, "z_pk=1", null);
		} catch (SQLiteException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Inserts the ticket and then each of its comments, linking each comment's new key to the
	 * ticket's identifier in the connection table. All of this runs in one raw transaction; only
	 * an SQLiteException triggers the rollback.
	 */
	public void saveTicket(Ticket ticket) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("status", ticket.getStatus());
		contentValues.put("identifier", ticket.getIdentifier());
		contentValues.put("subject", ticket.getSubject());
		contentValues.put("modificationdate", ticket.getModificationDate());
		contentValues.put("uuid", ticket.getUuid());
		contentValues.put("isremoved", ticket.isRemoved());
		beginTransaction(db);
		try {
			db.insert(TABLE_TICKET, null, contentValues);
			List<TicketComment> comments = ticket.getComments();
			for (Iterator<TicketComment> i = comments.iterator(); i.hasNext();) {
				TicketComment comment = i.next();
				// saveTicketComment picks the comment key itself and returns it, so the key
				// written to the link row is the one just used.
				int index = saveTicketComment(comment);
				ContentValues values = new ContentValues();
				values.put("ticketidentifier", ticket.getIdentifier());
				values.put("commentidentifier", index);
				db.insert(TABLE_TICKET_COMMENT_CONNECTION, null, values);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
			rollback(db);
		} finally {
			commit(db);
		}
	}
	
	/**
	 * Returns null when no ticket has this identifier. The empty column array makes the query
	 * select every column, since SQLiteDatabase.query only writes out a column list when the array
	 * has entries.
	 */
	public Ticket getTicket(String identifier) {
		Ticket ticket = null;
		Cursor cursor = db.query(TABLE_TICKET, new String[] {}, "identifier=?", new String[] { identifier }, null, null, null);
		if (cursor.moveToNext()) {
			ticket = new Ticket();
			ticket.setIdentifier(cursor.getString(cursor.getColumnIndex("IDENTIFIER")));
			ticket.setStatus(cursor.getInt(cursor.getColumnIndex("STATUS")));
			ticket.setSubject(cursor.getString(cursor.getColumnIndex("SUBJECT")));
			ticket.setModificationDate(cursor.getString(cursor.getColumnIndex("MODIFICATIONDATE")));
			ticket.setUuid(cursor.getString(cursor.getColumnIndex("UUID")));
			ticket.setRemoved(cursor.getInt(cursor.getColumnIndex("ISREMOVED")) == 1);
			
			// Reuses the cursor variable for the comment links; each linked key is loaded through
			// getTicketComment, which returns null for a key with no comment row.
			cursor = db.query(TABLE_TICKET_COMMENT_CONNECTION, new String[] { "commentidentifier" }, "ticketidentifier=?", new String[] { ticket.getIdentifier() }, null, null, null);
			List<TicketComment> comments = new ArrayList<TicketComment>();
			while (cursor.moveToNext()) {
				TicketComment comment = getTicketComment(cursor.getString(0));
				comments.add(comment);
			}
			ticket.setComments(comments);
		}
		return ticket;
	}

	/**
	 * Returns every ticket without its comments; callers needing comments must go through
	 * getTicket.
	 */
	public List<Ticket> getAllTickets() {
		List<Ticket> tickets = new ArrayList<Ticket>();
		Cursor cursor = db.rawQuery("select * from ticket", null);
		Ticket ticket;
		while (cursor.moveToNext()) {
			ticket = new Ticket();
			ticket.setIdentifier(cursor.getString(cursor.getColumnIndex("IDENTIFIER")));
			ticket.setStatus(cursor.getInt(cursor.getColumnIndex("STATUS")));
			ticket.setSubject(cursor.getString(cursor.getColumnIndex("SUBJECT")));
			ticket.setModificationDate(cursor.getString(cursor.getColumnIndex("MODIFICATIONDATE")));
			ticket.setUuid(cursor.getString(cursor.getColumnIndex("UUID")));
			ticket.setRemoved(cursor.getInt(cursor.getColumnIndex("ISREMOVED")) == 1);
			tickets.add(ticket);
		}
		return tickets;
	}
	
	/**
	 * Stores a comment under key max(z_pk)+1 and returns that key; with a largest key of 7 the
	 * comment becomes 8. The key is computed before the insert, so it is returned even when the
	 * insert fails and only a log line records that.
	 */
	public int saveTicketComment(TicketComment comment) {
		Cursor cursor = db.rawQuery("select max(z_pk) from ticket_comment", null);
		int index = 0;
		if (cursor.moveToNext()) {
			index = cursor.getInt(0);
		}
		ContentValues values = new ContentValues();
		values.put("z_pk", index + 1);
		values.put("modificationdate", comment.getModificationDate());
		values.put("position", comment.getPosition());
		values.put("isremoved", comment.isRemoved());
		values.put("uuid", comment.getUuid());
		values.put("text", comment.getText());
		values.put("ismy", comment.isMy());
		try {
			db.insert(TABLE_TICKET_COMMENT, null, values);
		} catch (SQLiteException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
		return index + 1;
	}
	
	/**
	 * Links the new comment to comment.getTicket(), so the comment must carry its ticket. This
	 * runs outside any transaction.
	 */
	public void addTicketComment(TicketComment comment) {
		int index = saveTicketComment(comment);
		ContentValues contentValues = new ContentValues();
		contentValues.put("ticketidentifier", comment.getTicket().getIdentifier());
		contentValues.put("commentidentifier", index);
		db.insert(TABLE_TICKET_COMMENT_CONNECTION, null, contentValues);
	}
	
	/**
	 * Returns null when the key is not found; the key text is parsed with Integer.valueOf, so it
	 * must be numeric once a row exists.
	 */
	public TicketComment getTicketComment(String commentId) {
		TicketComment comment = null;
		Cursor cursor = db.query(TABLE_TICKET_COMMENT, new String[] { "ismy", "isremoved", "modificationdate", "position", "text", "uuid" }, "z_pk=?", new String[] { commentId }, null, null, null);
		if (cursor.moveToNext()) {
			comment = new TicketComment();
			comment.setId(Integer.valueOf(commentId));
			comment.setMy(cursor.getInt(cursor.getColumnIndex("ISMY")) == 1);
			comment.setText(cursor.getString(cursor.getColumnIndex("TEXT")));
			comment.setModificationDate(cursor.getString(cursor.getColumnIndex("MODIFICATIONDATE")));
			comment.setPosition(cursor.getInt(cursor.getColumnIndex("POSITION")));
			comment.setUuid(cursor.getString(cursor.getColumnIndex("UUID")));
		}
		return comment;
	}
	
	/**
	 * Records a purchase locally and then reports it on a background task. Any product other than
	 * the individual program extends the single subscription row. The individual program only sets
	 * the ind_program preference.
	 */
	public void savePurchase(String productId, long purchaseTime, int period) {
			if(!productId.equals(Products.INDIVIDUAL_PROGRAM.getValue())) {
				Cursor cursor = db.query(TABLE_PURCHASE_HISTORY, new String[] {"purchaseExpired, purchaseTime"}, "productId=?",
						new String[] { "com.soldaria.yoga.pro.subscription" }, null, null, null);
				// Without an existing subscription row, the expiry is the purchase time plus
				// period calendar months, and a new row is inserted.
				if (!cursor.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("productId", "com.soldaria.yoga.pro.subscription");
					values.put("purchaseTime", purchaseTime);
					Calendar c = Calendar.getInstance();
					c.setTime(new Date(purchaseTime));
					// Calendar.add with MONTH keeps the day of month when possible and clamps it
					// to the last day of a shorter target month.
					c.add(Calendar.MONTH, period);
					values.put("purchaseExpired", c.getTimeInMillis());
					db.insert(TABLE_PURCHASE_HISTORY, null, values);
				} else {
					ContentValues values = new ContentValues();
					Calendar bought = Calendar.getInstance();
					// With an existing row, the new period is added to the stored expiry, not to
					// the purchase time, so a second purchase stacks on top of the first.
					bought.setTime(new Date(cursor.getLong(cursor.getColumnIndex("purchaseExpired"))));
					bought.add(Calendar.MONTH, period);
					values.put("purchaseExpired", bought.getTimeInMillis());
					db.update(TABLE_PURCHASE_HISTORY, values, "productId=?", new String[] { "com.soldaria.yoga.pro.subscription" });
				}
				cursor.close();
			} else {
				// The individual program is tracked only in shared preferences; commit writes the
				// preference before the purchase is reported.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
				editor.putBoolean("ind_program", true);
				editor.commit();
			}
		
		// Runs for both kinds of product with the purchase time in milliseconds, which
		// BuyProductTask converts to seconds.
		new BuyProductTask(productId).execute(purchaseTime);
	}
	
	/**
	 * Same insert-or-extend logic as the subscription branch of savePurchase, but it neither
	 * reports to PurchaseManager nor handles the individual program.
	 */
	public void revertSubscription(long purchaseTime, int period) {
		Cursor cursor = db.query(TABLE_PURCHASE_HISTORY, new String[] {"purchaseExpired, purchaseTime"}, "productId=?",
				new String[] { "com.soldaria.yoga.pro.subscription" }, null, null, null);
		if (!cursor.moveToNext()) {
			ContentValues values = new ContentValues();
			values.put("productId", "com.soldaria.yoga.pro.subscription");
			values.put("purchaseTime", purchaseTime);
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(purchaseTime));
			c.add(Calendar.MONTH, period);
			values.put("purchaseExpired", c.getTimeInMillis());
			db.insert(TABLE_PURCHASE_HISTORY, null, values);
		} else {
			ContentValues values = new ContentValues();
			Calendar bought = Calendar.getInstance();
			bought.setTime(new Date(cursor.getLong(cursor.getColumnIndex("purchaseExpired"))));
			bought.add(Calendar.MONTH, period);
			values.put("purchaseExpired", bought.getTimeInMillis());
			db.update(TABLE_PURCHASE_HISTORY, values, "productId=?", new String[] { "com.soldaria.yoga.pro.subscription" });
		}
	}
	
	/**
	 * True when a subscription row exists at all, whether or not its expiry has passed.
	 */
	public boolean isSubscriptionExists() {
		Cursor cursor = db.query(TABLE_PURCHASE_HISTORY, new String[] { "purchaseExpired" }, "productId=?", new String[] { "com.soldaria.yoga.pro.subscription" }, null, null, null);
		return cursor != null && cursor.moveToNext();
	}
	
	/**
	 * Updates the premium preference from the stored subscription expiry. A passed expiry removes
	 * the subscription through deletePremium, a future one sets premium to true, and no row sets
	 * it to false. getMusicTracks reads this preference.
	 */
	public void verifyPremium() {
		Cursor cursor = db.query(TABLE_PURCHASE_HISTORY, new String[] { "purchaseExpired" }, "productId=?", new String[] { "com.soldaria.yoga.pro.subscription" }, null, null, null);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		if (cursor.moveToNext()) {
			long expired = cursor.getLong(cursor.getColumnIndex("purchaseExpired"));
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(expired));
			Calendar today = Calendar.getInstance();
			// Calendar.after compares instants, so premium still holds up to the exact stored
			// millisecond.
			if (today.after(c)) {
				deletePremium();
			} else {
				editor.putBoolean("premium", !today.after(c));
				editor.commit();
			}
		} else {
			editor.putBoolean("premium", false);
			editor.commit();
		}
		cursor.close();
	}
	
	/**
	 * Deletes the local subscription row and starts a DeleteProductTask with an empty product id,
	 * which removes both subscription products found on the purchase server.
	 */
	public void deletePremium() {
		try {
			db.delete(TABLE_PURCHASE_HISTORY, "productId=?", new String[] { "com.soldaria.yoga.pro.subscription" });
			new DeleteProductTask("").execute();
		} catch (SQLiteException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
	}
	
	/**
	 * Clears the ind_program preference and asks the purchase server to remove the individual
	 * program product.
	 */
	public void deleteIndividual() {
		try {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			editor.putBoolean("ind_program", false);
			editor.commit();
			new DeleteProductTask(Products.INDIVIDUAL_PROGRAM.getValue()).execute();
		} catch (SQLiteException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
	}
	
	/**
	 * Returns whole days left until the subscription expires, and 0 when there is no subscription
	 * row or the expiry has passed.
	 */
	public int getPurchaseExpirationDays() {
		Cursor cursor = db.query(TABLE_PURCHASE_HISTORY, new String[] { "purchaseExpired" }, "productId=?", new String[] { "com.soldaria.yoga.pro.subscription" }, null, null, null);
		int days = 0;
		if (cursor.moveToNext()) {
			Calendar today = Calendar.getInstance();
			Calendar expired = Calendar.getInstance();
			expired.setTime(new Date(cursor.getLong(cursor.getColumnIndex("purchaseExpired"))));
			long millis1 = today.getTimeInMillis();
        	long millis2 = expired.getTimeInMillis();
        	long diff = millis2 - millis1;
			if (diff > 0) {
				// 86400000 is the number of milliseconds in a day, and the division truncates.
				// Example: 129,600,000 ms left is 1.5 days and gives 1.
				days = (int) (diff / 86400000);
			}
		}
		return days;
	}
	
	/**
	 * Reports a purchase to PurchaseManager off the main thread, registering the device first when
	 * PurchaseManager has no record of it.
	 */
	private class BuyProductTask extends AsyncTask<Long, Void, Void> {
		/**
		 * Fetched when the task is constructed, using the helper's stored context.
		 */
		private PurchaseManager manager = PurchaseManager.getInstance(mContext);
		private String mProductId;
		
		public BuyProductTask(String productId) {
			mProductId = productId;
		}
		
		@Override
		protected Void doInBackground(Long... timestamp) {
			if (!manager.isDeviceExists()) {
				manager.regDevice();
			}
			// The millisecond timestamp is divided by 1000 and cast to int, so the value sent is
			// in seconds and must stay within the int range.
			manager.buy(mProductId, (int) (timestamp[0] / 1000));
			return null;
		}
	}
	
	/**
	 * Removes products from the purchase server off the main thread, registering the device first
	 * when needed.
	 */
	private class DeleteProductTask extends AsyncTask<Void, Void, Void> {
		private PurchaseManager manager = PurchaseManager.getInstance(mContext);
		private String mProductId;
		
		public DeleteProductTask(String productId) {
			mProductId = productId;
		}
		
		@Override
		protected Void doInBackground(Void... voids) {
			if (!manager.isDeviceExists()) {
				manager.regDevice();
			}
			// An empty product id means every subscription product: the server list is scanned,
			// and each one-month or twelve-month purchase found is deleted by its product id.
			if (mProductId.isEmpty()) {
				List<Purchase> list = manager.getProducts();
				for (Iterator<Purchase> i = list.iterator(); i.hasNext();) {
					Purchase purchase = i.next();
					if (purchase.getProductId().equals(Products.ONE_MONTH_PURCHASE.getValue())) {
						manager.delProduct(Products.ONE_MONTH_PURCHASE.getValue());
					}
					if (purchase.getProductId().equals(Products.TWELVE_MONTHS_PURCHASE.getValue())) {
						manager.delProduct(Products.TWELVE_MONTHS_PURCHASE.getValue());
					}
				}
			} else {
				manager.delProduct(mProductId);
			}
			return null;
		}
	}
	
	/**
	 * Closes the shared connection and clears both static references, so any later getInstance
	 * opens the files and attaches the catalogs again.
	 */
	public void close() {
		try {
			if (db != null) {
				db.close();
				db = null;
			}
			dbHelper = null;
		} catch (SQLiteException e) {
			Log.e(TAG, "close exception " + e.getLocalizedMessage());
		}
	}

	/**
	 * The username is read before close, and the five per-user files (programs, the three language
	 * catalogs and options) are deleted by name after the connection is closed.
	 */
	public void deleteDatabase() {
		String loggedUser = PreferenceManager.getDefaultSharedPreferences(mContext).getString("username", "");
		close();
		mContext.deleteDatabase(String.format("%sQRPrograms.sqlite", loggedUser));
		mContext.deleteDatabase(String.format("%sAsanasBase-%s.sqlite", loggedUser, "en"));
		mContext.deleteDatabase(String.format("%sAsanasBase-%s.sqlite", loggedUser, "de"));
		mContext.deleteDatabase(String.format("%sAsanasBase-%s.sqlite", loggedUser, "ru"));
		mContext.deleteDatabase(String.format("%sOptions.sqlite", loggedUser));
	}

	/**
	 * Starts a transaction with raw SQL on the given connection. It returns false and logs when
	 * that fails, but no caller in this class reads the result.
	 */
	public boolean beginTransaction(SQLiteDatabase db) {
		boolean b = true;
		try {
			db.execSQL("begin transaction;");
		} catch (SQLException e) {
			b = false;
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
		return b;
	}
	
	/**
	 * Ends the current transaction with raw SQL; any SQLException, such as having no open
	 * transaction after a rollback, is only logged.
	 */
	public void commit(SQLiteDatabase db) {
		try {
			db.execSQL("commit;");
		} catch (SQLException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Discards the current transaction's changes with raw SQL, and any error is only logged;
	 * callers still call commit afterwards in their finally blocks.
	 */
	public void rollback(SQLiteDatabase db) {
		try {
			db.execSQL("rollback;");
		} catch (SQLException e) {
			Log.e(TAG, "SQLite exception: " + e.getLocalizedMessage());
		}
	}
}
