/*
 * Checks profile creation and login on AccountActivity and AddNewUserActivity, using the
 * purchase-server and mail-server helpers from StandIns. createProfile and dashboard come from
 * AppTest and leave the new profile's Dashboard open. Login works by tapping a profile row, and
 * for a profile that has a password, by answering the password dialog. The welcome and reminder
 * mails and the purchases a server returns at login are read back from StandIns, while the premium
 * flag and the language are read from the default SharedPreferences.
 */
package com.soldaria.yogacom.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.soldaria.yogacom.pro.billing.Products;

import jakarta.mail.internet.MimeMessage;
import standins.StandIns;

/** Profiles: create, refuse, log in, the purchases check and the Dashboard. */
public class ProfilesTest extends AppTest {

	private void tapProfile(AccountActivity account, int index) {
		((LinearLayout) account.findViewById(R.id.usersContainer)).getChildAt(index).performClick();
		// Profile taps may start work that finishes later, so each tap is followed by a waitFor
		// before the tests read any results.
		waitFor(() -> true);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void profileWithoutEmailOpensStraightToTheDashboard() {
		AccountActivity account = createProfile("Ann", "", "");
		assertEquals(app.getString(R.string.NoSubscriptionBought), text(dashboard.findViewById(R.id.expiresInText)));
		assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app).getString("lang", ""));
		LinearLayout users = account.findViewById(R.id.usersContainer);
		assertEquals(1, users.getChildCount());
		assertEquals("Ann", text(users.getChildAt(0)));
		float sp15 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, app.getResources().getDisplayMetrics());
		// The row text is compared in pixels with half a pixel of tolerance against 15sp at this
		// density.
		assertEquals(sp15, ((TextView) users.getChildAt(0)).getTextSize(), 0.5f);
		tapProfile(account, 0);
		waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
		next(account, Dashboard.class);
		// The default here is true, so the assertion passes only if login actually stored premium
		// as false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("premium", true));
		// Logging in registers this device with the purchase server.
		assertTrue(StandIns.purchases().isRegistered(DEVICE));
	}

	@Test
	public void aSubscriptionThePurchaseServerListsIsRestoredAtLogIn() {
		// The purchase time is given in whole seconds since the epoch, which is why the
		// milliseconds are divided by 1000.
		StandIns.purchases().record(DEVICE, Products.TWELVE_MONTHS_PURCHASE.getValue(), System.currentTimeMillis() / 1000);
		createProfile("Ann", "", "");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("premium", false));
		String line = text(dashboard.findViewById(R.id.expiresInText));
		// Either 364 or 365 days is accepted for a twelve-month purchase recorded just now.
		assertTrue(line, line.equals(app.getString(R.string.SubscriptionExpiresIn_S_Days, 364))
				|| line.equals(app.getString(R.string.SubscriptionExpiresIn_S_Days, 365)));
	}

	@Test
	public void profileWithEmailMailsWelcomeAndAsksForThePassword() throws Exception {
		AccountActivity account = createProfile("Bob", "secret", "bob@mail.example");
		MimeMessage welcome = StandIns.mail().getReceivedMessages()[0];
		assertEquals("bob@mail.example", welcome.getAllRecipients()[0].toString());
		// The welcome mail carries the password in its body.
		assertTrue(GreenMailUtil.getBody(welcome).contains("secret"));

		Dialog password = enterPassword(account, "wrong");
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.IncorrectPassword), shadowOf(refusal).getMessage());
		// Dismissing the refusal also closes the password dialog, and no screen opens.
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !password.isShowing());
		assertEquals(null, shadowOf(account).peekNextStartedActivity());

		enterPassword(account, "secret");
		waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
		next(account, Dashboard.class);

		tapProfile(account, 0);
		// Cancel on the password dialog mails a reminder containing the password and shows a
		// toast, which makes a second message.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn).performClick();
		waitFor(() -> StandIns.mail().getReceivedMessages().length == 2);
		MimeMessage reminder = StandIns.mail().getReceivedMessages()[1];
		assertTrue(GreenMailUtil.getBody(reminder).contains("secret"));
		waitFor(() -> app.getString(R.string.PasswordSentToYourEmailAddress).equals(toast()));
	}

	private Dialog enterPassword(AccountActivity account, String password) {
		tapProfile(account, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.dialogValue)).setText(password);
		dialog.findViewById(R.id.okBtn).performClick();
		waitFor(() -> true);
		return dialog;
	}

	@Test
	public void badProfilesAreRefused() {
		createProfile("Ann", "", "");
		// A fresh AccountActivity is built to reach the add-profile screen.
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		click(account, R.id.addNewUserBtn);
		AddNewUserActivity add = next(account, AddNewUserActivity.class);
		type(add, R.id.userName, "Ann");
		click(add, R.id.nextBtn);
		// The name check comes first: "Ann" already exists.
		assertEquals(app.getString(R.string.UserWithThisNameAlreadyExists), toast());
		type(add, R.id.userName, "Cid");
		type(add, R.id.userPassword, "one");
		type(add, R.id.userConfirmedPassword, "two");
		click(add, R.id.nextBtn);
		// With a new name, the password and its confirmation must match.
		assertEquals(app.getString(R.string.PasswordsDoNotMatch), toast());
		type(add, R.id.userConfirmedPassword, "one");
		type(add, R.id.userEmail, "cid at mail");
		click(add, R.id.nextBtn);
		// With the passwords matching, an email without "@" is refused.
		assertEquals(app.getString(R.string.CheckYourEmail), toast());
		waitFor(() -> true);
		// None of the refusals opens the next screen.
		assertEquals(null, shadowOf(add).peekNextStartedActivity());
	}
}
