/*
 * Checks how programs are created, listed, edited, deleted and started, under Robolectric. Because
 * Robolectric does not launch started activities, the helpers build each next screen from the
 * intent the previous screen started, and for pose picking they deliver the result back by hand.
 * List rows are read through row() and rows(), which fall back to the adapter for rows off screen,
 * and saved programs are read back from DBHelper as identifier:seconds pairs. The download tests
 * stop any DownloadManager thread first and then check the files written under
 * Constants.getDataPath.
 */
package com.soldaria.yogacom.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.soldaria.yogacom.pro.beans.Asana;
import com.soldaria.yogacom.pro.beans.Program;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.net.DownloadManager;
import com.soldaria.yogacom.pro.util.Constants;
import com.soldaria.yogacom.pro.util.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Programs: My programs, Quick recipes, Personal yoga teacher, Fast mode, edit, delete, start. */
public class ProgramsTest extends AppTest {

	private MyProgramsActivity myPrograms() {
		Dashboard d = dashboard();
		click(d, R.id.myprograms_btn);
		return next(d, MyProgramsActivity.class);
	}

	/** "+" on My programs, then one of Choose mode's three. */
	private <T extends Activity> ActivityController<T> mode(MyProgramsActivity my, int button, Class<T> screen) {
		click(my, R.id.addProgram);
		ChooseModeActivity choose = next(my, ChooseModeActivity.class);
		click(choose, button);
		// Choose mode only starts the screen, so the screen is built and set up from the started
		// intent.
		return Robolectric.buildActivity(screen, shadowOf(choose).getNextStartedActivity()).setup();
	}

	/** Quick recipes' free program added to My programs, which is returned. */
	private MyProgramsActivity addFreeProgram() {
		QuickRecipesActivity quick = mode(myPrograms(), R.id.quickRecipes, QuickRecipesActivity.class).get();
		tap(quick, "First Steps");
		NewProgramActivity program = next(quick, NewProgramActivity.class);
		click(program, R.id.add);
		// After adding a program, NewProgramActivity leads to My programs; returning that screen
		// lets tests read the list that now holds the program.
		return next(program, MyProgramsActivity.class);
	}

	/** The bound row at a position: a program's, a header's or a pose's. */
	private View row(ListActivity a, int position) {
		ListView list = a.getListView();
		// getChildAt counts only visible rows, so the position is shifted by the first visible
		// position.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		// Rows scrolled out of view have no child, so the adapter binds a fresh view for that
		// position.
		return child != null ? child : list.getAdapter().getView(position, null, list);
	}

	private List<String> rows(ListActivity a) {
		waitFor(() -> true);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < a.getListView().getCount(); i++) {
			View row = row(a, i);
			View name = row.findViewById(R.id.programName);
			// Program rows show programName, header rows groupTitle and pose rows asanaTitle, so
			// one list of names covers all three kinds of row.
			names.add(text(name != null ? name : row.findViewById(row.findViewById(R.id.groupTitle) != null ? R.id.groupTitle : R.id.asanaTitle)));
		}
		return names;
	}

	private void tap(ListActivity a, String name) {
		int position = rows(a).indexOf(name);
		// The position is also passed as the row id.
		a.getListView().performItemClick(row(a, position), position, position);
		waitFor(() -> true);
	}

	/** Opens PosesActivity's choose mode from a program screen and picks poses from its A-Z tab, as the device would. */
	private void pickPoses(ActivityController<? extends Activity> screen, String... names) {
		click(screen.get(), R.id.addPose);
		// The program screen is paused while PosesActivity is in front, and resumed after, as it
		// would be on a device.
		screen.pause();
		// The for-result intent carries the choose-mode request, so PosesActivity is built from it
		// rather than from a plain start.
		ShadowActivity.IntentForResult started = shadowOf(screen.get()).getNextStartedActivityForResult();
		ActivityController<PosesActivity> poses = Robolectric.buildActivity(PosesActivity.class, started.intent).setup();
		// The pose list fills after setup, so it is awaited before the A-Z tab is tapped.
		waitFor(() -> poses.get().getListView().getCount() > 0);
		click(poses.get(), R.id.allPosesBtn);
		for (String name : names) {
			tap(poses.get(), name);
		}
		// Back closes PosesActivity, and its result code is what gets handed to the program
		// screen.
		poses.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A result is delivered only for a real for-result request; a negative request code gets
		// none.
		if (started.requestCode >= 0) {
			shadowOf(screen.get()).receiveResult(started.intent, shadowOf(poses.get()).getResultCode(), null);
		}
		screen.resume();
		waitFor(() -> true);
	}

	/** Types a pose's duration and moves the focus away, which commits it. */
	private void duration(ListActivity a, int position, String seconds) {
		TextView field = row(a, position).findViewById(R.id.secondsField);
		field.requestFocus();
		field.setText(seconds);
		// Moving focus to the name field is what commits the typed seconds; setText alone does
		// not.
		a.findViewById(R.id.programNameField).requestFocus();
	}

	/** A pose row's name and seconds are drawn whole: each text fits inside its view. */
	private void shownWhole(View row) {
		for (int id : new int[] { R.id.asanaTitle, R.id.secondsField }) {
			TextView v = row.findViewById(id);
			// The available width is the view's width less its compound padding on both sides; the
			// assertion message is the text itself, so a failure names it.
			assertTrue(text(v), v.getPaint().measureText(text(v)) <= v.getWidth() - v.getCompoundPaddingLeft() - v.getCompoundPaddingRight());
		}
	}

	/** Drags a pose by its handle from one row onto another. */
	private void drag(ListActivity a, int from, int to) {
		ListView list = a.getListView();
		View handle = row(a, from).findViewById(R.id.dragView);
		// The touch starts at the middle of the drag handle and at the middle of the source row's
		// height.
		float x = handle.getWidth() / 2f;
		float y = row(a, from).getTop() + row(a, from).getHeight() / 2f;
		float toY = row(a, to).getTop() + row(a, to).getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, toY, 0));
		// Down, move and up are 10 ms apart and share one x, so only the vertical move carries the
		// drag onto the target row's middle.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, toY, 0));
		waitFor(() -> true);
	}

	/** The saved poses of a user program: identifier and seconds each. */
	private List<String> poses(String programName) {
		// Returns null when no user program has that name; otherwise the poses in saved order,
		// each as identifier:seconds.
		DBHelper db = DBHelper.getInstance(app);
		for (Program p : db.getUserPrograms()) {
			if (p.getName().equals(programName)) {
				List<String> poses = new ArrayList<String>();
				for (Asana asana : db.getAsanasInProgram(db.getAsanasIdsInProgram(p.getId()))) {
					poses.add(asana.getAsanaIdentifier() + ":" + asana.getAsanaDuration());
				}
				return poses;
			}
		}
		return null;
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		waitFor(() -> true);
	}

	@Test
	public void myProgramsListsSelfMadeBeforeReadyMade() {
		MyProgramsActivity my = addFreeProgram();
		// With only a catalogue program, My programs shows the Ready-made header and the program
		// under it.
		assertEquals(Arrays.asList("Ready-made", "First Steps"), rows(my));
		ActivityController<FastModeActivity> fast = mode(my, R.id.fastMode, FastModeActivity.class);
		type(fast.get(), R.id.programNameField, "Morning");
		pickPoses(fast, "Tadasana");
		click(fast.get(), R.id.addProgram);
		my = next(fast.get(), MyProgramsActivity.class);
		// A Fast mode program goes under a Self-made header, which is listed before Ready-made.
		assertEquals(Arrays.asList("Self-made", "Morning", "Ready-made", "First Steps"), rows(my));
		// Row 3 is First Steps, below the Ready-made header.
		assertEquals("10 min", text(row(my, 3).findViewById(R.id.programDuration)));
	}

	@Test
	public void quickRecipesAddTheFreeProgramOnceAndSendUnpaidOnesToPremium() {
		QuickRecipesActivity quick = mode(myPrograms(), R.id.quickRecipes, QuickRecipesActivity.class).get();
		// By level, each header (Beginner, Intermediate, Advanced, Guru) comes first and its
		// programs follow in alphabetical order.
		assertEquals(Arrays.asList("Beginner", "Evening Unwind", "First Steps", "Morning Wake-Up", "Intermediate", "Healthy Back",
				"Strong Foundation", "Advanced", "Deep Stretch", "Power Flow", "Guru", "Inversion Mastery"), rows(quick));
		click(quick, R.id.goalBtn);
		// By goal the programs regroup; "Healthy back" is the header and "Healthy Back" the
		// program under it.
		assertEquals(Arrays.asList("Flexibility", "Deep Stretch", "First Steps", "Morning Wake-Up", "Strength", "Inversion Mastery",
				"Power Flow", "Strong Foundation", "Relaxation", "Evening Unwind", "Healthy back", "Healthy Back"), rows(quick));
		tap(quick, "Morning Wake-Up");
		// Without a subscription, a paid program sends the user to Premium.
		next(quick, PremiumActivity.class);

		tap(quick, "First Steps");
		NewProgramActivity program = next(quick, NewProgramActivity.class);
		assertEquals("Four basic poses for your very first practice.", text(program.findViewById(R.id.programInfo)));
		assertEquals(Arrays.asList("Tadasana", "Vrikshasana", "Balasana", "Bhujangasana"), rows(program));
		tap(program, "Balasana");
		Intent pose = shadowOf(program).getNextStartedActivity();
		assertEquals(PoseActivity.class.getName(), pose.getComponent().getClassName());
		// The pose screen receives asana_id as a string extra.
		assertEquals("3", pose.getStringExtra("asana_id"));
		click(program, R.id.add);
		next(program, MyProgramsActivity.class);
		click(program, R.id.add);
		// A second add of the same program shows a toast, and the database still holds one user
		// program.
		assertEquals(app.getString(R.string.ThisProgramHasAlreadyBeenAddedToMyPrograms), toast());
		assertEquals(1, DBHelper.getInstance(app).getUserPrograms().size());

		// A bought subscription opens every program.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("premium", true).commit();
		// Switching back to levels rebuilds the list after the premium flag changes.
		click(quick, R.id.levelBtn);
		tap(quick, "Morning Wake-Up");
		// With premium set, the program that led to Premium before now opens NewProgramActivity,
		// carrying program_id 1.
		assertEquals(1, next(quick, NewProgramActivity.class).getIntent().getIntExtra("program_id", 0));
	}

	@Test
	public void personalYogaTeacherFindsTheBestMatchOrSaysNotFound() {
		PersonalYogaTeacherActivity teacher = mode(myPrograms(), R.id.personalYogaTeacher, PersonalYogaTeacherActivity.class).get();
		type(teacher, R.id.age, "");
		click(teacher, R.id.findProgramBtn);
		// An empty age is refused before any search.
		assertEquals(app.getString(R.string.PleaseEnterYourAgeAndWeight), toast());

		type(teacher, R.id.age, "30");
		// A new profile counts in pounds: 154 lb are 69.85 kg.
		assertEquals(app.getString(R.string.Lb), text(teacher.findViewById(R.id.weightMeasure)));
		type(teacher, R.id.weight, "154");
		select(teacher, R.id.level, 1);
		click(teacher, R.id.findProgramBtn);
		// Level 1 with the default duration matches Healthy Back, while changing the duration to 1
		// matches Strong Foundation.
		assertEquals("Healthy Back", text(next(teacher, NewProgramActivity.class).findViewById(R.id.programName)));
		select(teacher, R.id.duration, 1);
		click(teacher, R.id.findProgramBtn);
		assertEquals("Strong Foundation", text(next(teacher, NewProgramActivity.class).findViewById(R.id.programName)));
		// The search also saves the entered age to the user.
		assertEquals(30, DBHelper.getInstance(app).getUser().getAge());

		type(teacher, R.id.age, "150");
		click(teacher, R.id.findProgramBtn);
		// An age of 150 matches nothing, so a toast appears and no program screen opens.
		assertEquals(app.getString(R.string.Sorry_ProgramNotFound_ReviseYourParameters_Please_), toast());
		assertEquals(null, shadowOf(teacher).getNextStartedActivity());
	}

	/** Meditation hides the duration: the range of the hidden spinner must not filter. */
	@Test
	public void personalYogaTeacherIgnoresTheHiddenDurationOfMeditation() {
		PersonalYogaTeacherActivity teacher = mode(myPrograms(), R.id.personalYogaTeacher, PersonalYogaTeacherActivity.class).get();
		type(teacher, R.id.age, "30");
		type(teacher, R.id.weight, "154");
		select(teacher, R.id.level, 3);
		select(teacher, R.id.goal, 4);
		// Level 3 with goal 4 hides the duration spinner, and the search must still find a
		// program.
		assertEquals(View.GONE, teacher.findViewById(R.id.duration).getVisibility());
		click(teacher, R.id.findProgramBtn);
		assertEquals("Inversion Mastery", text(next(teacher, NewProgramActivity.class).findViewById(R.id.programName)));
	}

	@Test
	public void fastModeMakesAProgramFromPickedPoses() {
		ActivityController<FastModeActivity> controller = mode(myPrograms(), R.id.fastMode, FastModeActivity.class);
		FastModeActivity fast = controller.get();
		click(fast, R.id.addProgram);
		assertEquals(app.getString(R.string.ProgramNameIsRequiredField_YouMustFillIt), toast());
		type(fast, R.id.programNameField, "  ");
		click(fast, R.id.addProgram);
		// A name of spaces only counts as missing.
		assertEquals(app.getString(R.string.ProgramNameIsRequiredField_YouMustFillIt), toast());
		type(fast, R.id.programNameField, "Evening");
		click(fast, R.id.addProgram);
		// A named program still needs at least one pose.
		assertEquals(app.getString(R.string.PleaseAddPosesToProgram), toast());

		pickPoses(controller, "Tadasana", "Balasana", "Savasana");
		assertEquals(Arrays.asList("Tadasana", "Balasana", "Savasana"), rows(fast));
		assertEquals("6 min", text(fast.findViewById(R.id.programDuration)));
		duration(fast, 0, "90");
		// Raising Tadasana to 90 seconds adds a minute to the shown total.
		assertEquals("7 min", text(fast.findViewById(R.id.programDuration)));
		duration(fast, 0, "99999999999");
		// An entry too large for a number is refused and the field keeps the previous 90.
		assertEquals("90", text(row(fast, 0).findViewById(R.id.secondsField)));
		drag(fast, 0, 2);
		// Dragging row 0 onto row 2 moves Tadasana to the end.
		assertEquals(Arrays.asList("Balasana", "Savasana", "Tadasana"), rows(fast));
		row(fast, 1).findViewById(R.id.deleteIcon).performClick();
		// Deleting row 1 removes Savasana.
		assertEquals(Arrays.asList("Balasana", "Tadasana"), rows(fast));
		// Poses picked later keep their own durations.
		pickPoses(controller, "Vrikshasana", "Paschimottanasana");
		duration(fast, 3, "120");
		shownWhole(row(fast, 3));
		click(fast, R.id.addProgram);
		next(fast, MyProgramsActivity.class);
		// The saved order follows the list, Tadasana keeps its 90 seconds and Paschimottanasana
		// keeps the 120 typed for it.
		assertEquals(Arrays.asList("4:40", "1:90", "3:30", "12:120"), poses("Evening"));
	}

	/** A breathing pose counts its own seconds, as training holds it, before and after an edit. */
	@Test
	public void fastModeCountsABreathingPoseByItsSeconds() {
		ActivityController<FastModeActivity> controller = mode(myPrograms(), R.id.fastMode, FastModeActivity.class);
		FastModeActivity fast = controller.get();
		type(fast, R.id.programNameField, "Breath");
		pickPoses(controller, "Tadasana", "Nadi Shodhana");
		assertEquals("1 min", text(fast.findViewById(R.id.programDuration)));
		duration(fast, 0, "90");
		assertEquals("2 min", text(fast.findViewById(R.id.programDuration)));
		click(fast, R.id.addProgram);
		next(fast, MyProgramsActivity.class);
		// The program is saved at 150 seconds, of which 90 are Tadasana's, and 150 seconds show as
		// "2 min".
		assertEquals(150, DBHelper.getInstance(app).getUserPrograms().get(0).getDuration());
	}

	@Test
	public void editingACatalogueProgramAsksFirstAndKeepsEachPoseDuration() {
		MyProgramsActivity my = addFreeProgram();
		View row = row(my, 1);
		// The view switcher swaps the row to its actions panel with edit and delete.
		row.findViewById(R.id.viewSwitcher).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.actionsPanel).getVisibility());
		row.findViewById(R.id.editBtn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.AreYouSureYouWantToMakeThisProgramEditable_YoullMissProgramVoices), shadowOf(ask).getMessage());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		// The edit screen is built from the intent My programs started once the warning was
		// accepted.
		ActivityController<EditProgramActivity> controller = Robolectric.buildActivity(EditProgramActivity.class,
				shadowOf(my).getNextStartedActivity()).setup();
		EditProgramActivity edit = controller.get();
		assertEquals("First Steps", text(edit.findViewById(R.id.programNameField)));
		assertEquals(Arrays.asList("Tadasana", "Vrikshasana", "Balasana", "Bhujangasana"), rows(edit));
		for (int i = 0; i < 4; i++) {
			// Every pose row of the copied program is drawn without clipping its name or seconds.
			shownWhole(row(edit, i));
		}

		type(edit, R.id.programNameField, "My steps");
		duration(edit, 0, "20");
		duration(edit, 1, "70");
		drag(edit, 0, 2);
		pickPoses(controller, "Savasana");
		// The pose picked later is added at the end, after the dragged order.
		assertEquals(Arrays.asList("Vrikshasana", "Balasana", "Tadasana", "Bhujangasana", "Savasana"), rows(edit));
		row(edit, 1).findViewById(R.id.deleteIcon).performClick();
		// Vrikshasana 70, Tadasana 20, Bhujangasana 150 and Savasana 300 add up to 540 seconds,
		// shown as 9 min.
		assertEquals("9 min", text(edit.findViewById(R.id.programDuration)));
		click(edit, R.id.addProgram);
		my = next(edit, MyProgramsActivity.class);
		// The edited program becomes a self-made one and the catalogue entry leaves the list, so
		// only the Self-made header and "My steps" remain.
		assertEquals(Arrays.asList("Self-made", "My steps"), rows(my));
		// Each pose keeps its own seconds in the new order, Balasana being gone.
		assertEquals(Arrays.asList("3:70", "1:20", "10:150", "110:300"), poses("My steps"));
	}

	@Test
	public void deletingAProgramAsksFirst() {
		MyProgramsActivity my = addFreeProgram();
		View row = row(my, 1);
		row.findViewById(R.id.viewSwitcher).performClick();
		row.findViewById(R.id.deleteBtn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.AreYouSureWantToDeleteThisProgram), shadowOf(ask).getMessage());
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		// Cancelling keeps the header and the program row.
		assertEquals(2, my.getListView().getCount());
		row.findViewById(R.id.deleteBtn).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Once the last program is deleted, its header goes too, and the database no longer marks
		// the catalogue program as added.
		assertEquals(0, my.getListView().getCount());
		assertFalse(DBHelper.getInstance(app).isProgramAddedToUsersList(6));
	}

	@Test
	public void tappingAProgramDownloadsItsMissingFilesThenStartsTraining() {
		DownloadManager.getInstance(app, new Handler()).stopThread(); // a new process: no manager left from before
		MyProgramsActivity my = addFreeProgram();
		// The item click is made directly, without tap's waitFor, so the wait bar can be checked
		// while the download is running.
		my.getListView().performItemClick(row(my, 1), 1, 1);
		assertEquals(View.VISIBLE, my.findViewById(R.id.waitbarPanel).getVisibility());
		assertEquals(View.GONE, my.getListView().getVisibility());
		waitFor(() -> shadowOf(my).peekNextStartedActivity() != null);
		Intent training = shadowOf(my).getNextStartedActivity();
		assertEquals(TrainingModeActivity.class.getName(), training.getComponent().getClassName());
		assertEquals(DBHelper.getInstance(app).getUserPrograms().get(0).getId(), training.getIntExtra("program_id", 0));
		// Once training starts, the wait bar has given way to the list again.
		assertEquals(View.VISIBLE, my.getListView().getVisibility());
		for (String file : new String[] { "/voice_en/voice_4.mp3", "/voice_en/asana_sanskrit_10.mp3", "/image/photo_fullscreen_4.jpg" }) {
			// Each file the program needs now exists under the data path and is not empty.
			assertTrue(file, new File(Constants.getDataPath(app, "") + file).length() > 0);
		}
		assertTrue(my.findViewById(R.id.dot6).isSelected());
		// Nothing missing now: training starts at once.
		tap(my, "First Steps");
		assertEquals(View.GONE, my.findViewById(R.id.waitbarPanel).getVisibility());
		assertEquals(TrainingModeActivity.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backDuringADownloadStopsItAndReleasesTheWifiLock() throws Exception {
		DownloadManager.getInstance(app, new Handler()).stopThread();
		MyProgramsActivity my = addFreeProgram();
		my.getListView().performItemClick(row(my, 1), 1, 1);
		// The Wi-Fi lock is a private static field of Utils, so it is read by reflection.
		Field lock = Utils.class.getDeclaredField("mWifiLock");
		lock.setAccessible(true);
		// While the download runs, the Wi-Fi lock is held.
		assertTrue(((WifiManager.WifiLock) lock.get(null)).isHeld());
		my.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back releases the lock and returns to the Dashboard.
		assertFalse(((WifiManager.WifiLock) lock.get(null)).isHeld());
		assertEquals(Dashboard.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
	}

	/** Files sent without a length (chunked) are kept whole; when a later one is missing on the server, those done stay. */
	@Test
	public void aProgramDownloadKeepsChunkedFilesAndThoseDoneBeforeAMissingOne() throws Exception {
		DownloadManager.getInstance(app, new Handler()).stopThread();
		List<String> done = new CopyOnWriteArrayList<String>();
		contentServer(exchange -> {
			// The first three requests get chunked bodies and every later one a 404, so the
			// download fails partway.
			if (done.size() < 3) {
				done.add(exchange.getRequestURI().getPath());
				chunked(exchange);
			} else {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
		});
		MyProgramsActivity my = addFreeProgram();
		tap(my, "First Steps");
		waitFor(() -> my.getListView().getVisibility() == View.VISIBLE);
		// The failure shows the connection-error dialog and brings the list back.
		assertEquals(app.getString(R.string.TheDataCannotBeLoaded_PleaseCheckYourInternetConnection),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		for (String file : done) {
			// Request paths start with "/yoga", which is removed to find where each file was saved
			// under the data path.
			assertTrue(file, new File(Constants.getDataPath(app, "") + file.substring("/yoga".length())).length() > 0);
		}
	}
}
