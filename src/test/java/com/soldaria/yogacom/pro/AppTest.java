package com.soldaria.yogacom.pro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.soldaria.yogacom.pro.db.DBHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standins.MarketBillingStandIn;
import standins.StandIns;

/** The host's part for every test: stand-ins running, the app driven from its launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	/**
	 * The phone id the telephony shadow reports to the app.
	 */
	protected static final String DEVICE = "test-device";
	protected Application app;
	/**
	 * Set by createProfile to the Dashboard it reached.
	 */
	protected Dashboard dashboard;
	/**
	 * The content host's handler, saved before contentServer replaces it; it stays null unless a
	 * test called contentServer.
	 */
	private HttpHandler contentStandIn;

	@Before
	public void host() throws Exception {
		StandIns.start();
		StandIns.mail().purgeEmailFromAllMailboxes();
		StandIns.purchases().clear();
		app = RuntimeEnvironment.getApplication();
		// The permission is granted before the id is set, so a read of the device id is allowed
		// and returns DEVICE.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
		MarketBillingStandIn.bind(app);
	}

	/** The app keeps its database open in a static; each test starts on a new device. */
	@After
	public void closeDatabases() {
		DBHelper.getInstance(app).close();
		// The saved content handler goes back on both hosts, because contentServer pointed both at
		// the same server.
		if (contentStandIn != null) {
			StandIns.host("content.example", contentStandIn);
			StandIns.host("media.example", contentStandIn);
		}
	}

	/** The content and media servers answer through {@code server} until the test ends. */
	@SuppressWarnings("unchecked")
	protected void contentServer(HttpHandler server) throws ReflectiveOperationException {
		// HOSTS is a private static map, read by reflection only to save the content host's
		// current handler before it is overwritten.
		Field hosts = StandIns.class.getDeclaredField("HOSTS");
		hosts.setAccessible(true);
		contentStandIn = ((Map<String, HttpHandler>) hosts.get(null)).get("content.example");
		StandIns.host("content.example", server);
		StandIns.host("media.example", server);
	}

	/** Answers with the content stand-in's file, chunked: no Content-Length. */
	protected static void chunked(HttpExchange exchange) throws IOException {
		// A length of 0 makes the HttpServer send the body chunked; the file is the request path
		// under the standins.content directory, stubs/content by default.
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(Paths.get(System.getProperty("standins.content", "stubs/content"), exchange.getRequestURI().getPath()), out);
		}
	}

	/** Runs the main looper, and what the app started (activities, services), until the condition holds. */
	protected void waitFor(BooleanSupplier condition) {
		// A 20 second deadline. Each pass idles the main looper, runs any started services and
		// sleeps 20 ms, giving background threads time to finish.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// With a condition that is already true, as in waitFor(() -> true), the loop is skipped
		// and this one idle pass is all that runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device runs the services that the app starts. */
	@SuppressWarnings("unchecked")
	protected void runStartedServices() {
		Intent intent;
		// Drains the queue of started-service intents, so each start is run once.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				continue; // a bound service
			}
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				// Every start gets a new service instance, created and then started with flags 0
				// and start id 1.
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the activity that the app itself started last, as the device would. */
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		// The intent is consumed here, so a second next() for the same start fails with "no
		// activity started".
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		// On a mismatch, the failure message is the class that was actually started.
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Creates a profile from the launcher; returns the launcher, back in front. */
	protected AccountActivity createProfile(String name, String password, String email) {
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		click(account, R.id.addNewUserBtn);
		AddNewUserActivity add = next(account, AddNewUserActivity.class);
		type(add, R.id.userName, name);
		type(add, R.id.userPassword, password);
		type(add, R.id.userConfirmedPassword, password);
		type(add, R.id.userEmail, email);
		click(add, R.id.nextBtn);
		// Creating the profile is asynchronous, so the next screen is only peeked at, not
		// consumed, before next() takes it.
		waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
		dashboard = next(add, Dashboard.class);
		// A new launcher instance, standing for the launcher brought back to the front.
		return Robolectric.buildActivity(AccountActivity.class).setup().get();
	}

	/** The Dashboard of a new profile without a password, reached from the launcher. */
	protected Dashboard dashboard() {
		// A blank password and email make the profile, with the name used in the tests' later
		// checks.
		createProfile("Ann", "", "");
		return dashboard;
	}

	protected void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs the work the click posted before the test checks the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses and releases the Back key. */
	protected void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// One idle pass, so the key handling finishes.
		waitFor(() -> true);
	}

	protected void select(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		// The spinner's selection listener runs from the looper, so one idle pass lets it fire.
		waitFor(() -> true);
	}

	protected void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** The host's media store: the file a gallery pick or a video capture hands back; a scanned file keeps its own Uri, as on the devices the app targets. */
	public static class Media extends ContentProvider {
		/**
		 * Static, so the test sets it before the app queries or opens media; every Uri answers
		 * with this same file.
		 */
		static File file;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row with the file's name and path, whatever Uri, projection or selection is
			// asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA});
			cursor.addRow(new Object[] {file.getName(), file.getPath()});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The Uri is built from the arg path itself, so the answer points to that file and not
			// to the static one.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
