package com.soldaria.yogacom.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.soldaria.yogacom.pro.adverts.AdvertsActivity;
import com.soldaria.yogacom.pro.beans.Ticket;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.sun.net.httpserver.HttpHandler;

import java.nio.charset.StandardCharsets;

import standins.StandIns;

/** More: profile, live support, be a guru, credits, help, other apps and logout. */
public class MoreTest extends AppTest {

	/**
	 * Set by more(), so tests can return to the same More screen after a child screen.
	 */
	private MoreActivity more;

	/** More, from a new profile's Dashboard menu. */
	private MoreActivity more() {
		Dashboard d = dashboard();
		// Menu.FIRST + 3 is the Dashboard entry that starts More.
		shadowOf(d).clickMenuItem(Menu.FIRST + 3);
		return more = next(d, MoreActivity.class);
	}

	/** The screen that More's entry opens. */
	private <T extends Activity> T open(int entry, Class<T> screen) {
		// Each call makes a new profile and a new More screen.
		click(more(), entry);
		return next(more, screen);
	}

	/** Taps the button of a form that goes to the helpdesk, and follows it to the next screen. */
	private <T extends Activity> T submit(Activity form, int button, Class<T> screen) {
		click(form, button);
		// The helpdesk answers on a background thread, so the next screen is peeked at until it is
		// started, and only then taken by next().
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		return next(form, screen);
	}

	private String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert has been shown; otherwise the message as a String.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Whether a progress dialog still covers the screen. */
	private boolean spinning() {
		// True only while some ProgressDialog is still showing; a dismissed one does not count.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	private void units(ProfileActivity profile, int system) {
		((Spinner) profile.findViewById(R.id.userMeasureSystem)).setSelection(system, false);
		waitFor(() -> true);
	}

	@Test
	public void profileEditsAreSaved() {
		ProfileActivity profile = open(R.id.profileBtn, ProfileActivity.class);
		assertEquals("Ann", text(profile.findViewById(R.id.userName)));
		type(profile, R.id.userPassword, "lotus");
		type(profile, R.id.repeatPassword, "lotus");
		type(profile, R.id.userEmail, "ann@mail.example");
		type(profile, R.id.userAge, "33");
		type(profile, R.id.userWeight, "120");
		type(profile, R.id.userHeightFeet, "5'5");
		((Spinner) profile.findViewById(R.id.userGender)).setSelection(1, false);
		waitFor(() -> true);
		click(profile, R.id.saveBtn);
		// A valid save closes the profile screen.
		assertTrue(profile.isFinishing());

		click(more, R.id.profileBtn);
		// Reopening reads the values back from storage, not from the closed screen.
		ProfileActivity again = next(more, ProfileActivity.class);
		assertEquals("ann@mail.example", text(again.findViewById(R.id.userEmail)));
		// The saved password comes back in the repeat field too.
		assertEquals("lotus", text(again.findViewById(R.id.repeatPassword)));
		assertEquals("33", text(again.findViewById(R.id.userAge)));
		assertEquals("120", text(again.findViewById(R.id.userWeight)));
		assertEquals("5'5", text(again.findViewById(R.id.userHeightFeet)));
		assertEquals(1, ((Spinner) again.findViewById(R.id.userGender)).getSelectedItemPosition());
	}

	@Test
	public void switchingUnitsConvertsWeightAndHeightBothWays() {
		ProfileActivity profile = open(R.id.profileBtn, ProfileActivity.class);
		assertEquals(app.getString(R.string.Lb), text(profile.findViewById(R.id.weightMeasure)));
		type(profile, R.id.userWeight, "154.32");
		type(profile, R.id.userHeightFeet, "5'11");
		units(profile, 1);
		assertEquals(app.getString(R.string.Kg), text(profile.findViewById(R.id.weightMeasure)));
		// 154.32 lb is shown as 70 kg, and 5'11 as 180 cm.
		assertEquals("70", text(profile.findViewById(R.id.userWeight)));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.userHeight).getVisibility());
		assertEquals("180", text(profile.findViewById(R.id.userHeight)));
		type(profile, R.id.userHeight, "152");
		units(profile, 0);
		assertEquals(app.getString(R.string.Ft), text(profile.findViewById(R.id.heightMeasure)));
		// Back in imperial, 152 cm is shown as 5'0, and the weight reads 154.32 again.
		assertEquals("154.32", text(profile.findViewById(R.id.userWeight)));
		assertEquals("5'0", text(profile.findViewById(R.id.userHeightFeet)));
		EditText feet = profile.findViewById(R.id.userHeightFeet);
		// Replacing the 0 after the apostrophe with 11 is accepted, giving 5'11.
		feet.getText().replace(2, 3, "11");
		assertEquals("5'11", text(feet));
		feet.getText().replace(0, 4, "6");
		// With the text cut to 6, inserting an apostrophe in front still leaves the field reading
		// 6.
		feet.getText().insert(0, "'");
		assertEquals("6", text(feet));
	}

	@Test
	public void badProfileEditsAreRefused() {
		ProfileActivity profile = open(R.id.profileBtn, ProfileActivity.class);
		type(profile, R.id.userPassword, "lotus");
		// Each save shows the first failing check in this order: passwords match, email present,
		// email form, then age and weight.
		click(profile, R.id.saveBtn);
		assertEquals(app.getString(R.string.PasswordsDoNotMatch), toast());
		type(profile, R.id.repeatPassword, "lotus");
		click(profile, R.id.saveBtn);
		assertEquals(app.getString(R.string.PleaseEnterYourEmail), toast());
		type(profile, R.id.userEmail, "ann at mail");
		click(profile, R.id.saveBtn);
		assertEquals(app.getString(R.string.CheckYourEmail), toast());
		type(profile, R.id.userEmail, "ann@mail.example");
		type(profile, R.id.userAge, "");
		click(profile, R.id.saveBtn);
		assertEquals(app.getString(R.string.PleaseEnterYourAgeAndWeight), toast());
		assertFalse(profile.isFinishing());
		// None of the refused edits was stored; the password is still the blank one the profile
		// was made with.
		assertEquals("", DBHelper.getInstance(app).getUser().getPassword());
	}

	@Test
	public void deleteAsksThenRemovesTheProfile() {
		ProfileActivity profile = open(R.id.profileBtn, ProfileActivity.class);
		click(profile, R.id.deleteBtn);
		assertEquals(app.getString(R.string.AreYouSureYouWantToRemoveYourProfile), alert());
		// In this dialog the negative button is the one that removes the profile.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		// The launcher is started with FLAG_ACTIVITY_CLEAR_TOP, and no profile is listed.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(profile).peekNextStartedActivity().getFlags());
		AccountActivity account = next(profile, AccountActivity.class);
		assertEquals(0, ((LinearLayout) account.findViewById(R.id.usersContainer)).getChildCount());
		// The profile's own database file is deleted.
		assertFalse(app.getDatabasePath("AnnQRPrograms.sqlite").exists());
	}

	/** Opens the first ticket of the list and waits for its thread of so many comments. */
	private LinearLayout thread(LiveSupportActivity list, int comments) {
		// Opening the ticket loads its comments asynchronously, so the wait ends when the thread
		// shows the expected number of comments.
		shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(0);
		LinearLayout thread = next(list, AnswerActivity.class).findViewById(R.id.ticketContainer);
		waitFor(() -> thread.getChildCount() == comments);
		return thread;
	}

	@Test
	public void liveSupportRegistersAsksAndReadsTheAnswers() {
		RegistrationActivity registration = open(R.id.liveSupportBtn, RegistrationActivity.class);
		type(registration, R.id.emailField, "ann@mail.example");
		NewQuestionActivity ask = submit(registration, R.id.registerBtn, NewQuestionActivity.class);
		type(ask, R.id.subjectField, "Knees");
		type(ask, R.id.descriptionField, "My knees hurt in lotus");
		submit(ask, R.id.sendBtn, LiveSupportActivity.class);

		click(more, R.id.liveSupportBtn);
		LiveSupportActivity list = next(more, LiveSupportActivity.class);
		ListView tickets = list.findViewById(android.R.id.list);
		View row = tickets.getAdapter().getView(0, null, tickets);
		assertEquals("Knees", text(row.findViewById(R.id.ticketSubject)));
		StandIns.helpdesk().answer(((Ticket) tickets.getAdapter().getItem(0)).getIdentifier(), "Try half lotus first");

		LinearLayout thread = thread(list, 2);
		assertEquals("My knees hurt in lotus", text(thread.getChildAt(0)));
		assertEquals("Try half lotus first", text(thread.getChildAt(1)));
		AnswerActivity answer = (AnswerActivity) thread.getContext();
		click(answer, R.id.replyBtn);
		AddQuestionActivity reply = next(answer, AddQuestionActivity.class);
		type(reply, R.id.questionField, "Thanks & see you");
		click(reply, R.id.sendBtn);
		// Sending a reply finishes that screen once the helpdesk accepts it.
		waitFor(reply::isFinishing);
		// Reopening the ticket shows three comments, the reply last.
		assertEquals("Thanks & see you", text(thread(list, 3).getChildAt(2)));
	}

	@Test
	public void helpdeskAndFormRefusalsAreShown() {
		RegistrationActivity registration = open(R.id.liveSupportBtn, RegistrationActivity.class);
		type(registration, R.id.emailField, "bob at mail");
		click(registration, R.id.registerBtn);
		// A malformed email is refused before any request is made.
		assertEquals(app.getString(R.string.VerifyYourEmail), alert());
		type(registration, R.id.emailField, "bob@mail.example");
		NewQuestionActivity ask = submit(registration, R.id.registerBtn, NewQuestionActivity.class);
		click(registration, R.id.registerBtn);
		// A second registration with the same email is refused by the helpdesk, and its message is
		// shown as is.
		waitFor(() -> "Email: bob@mail.example is already being used by another user".equals(alert()));

		click(ask, R.id.sendBtn);
		assertEquals(app.getString(R.string.PleaseEnterSubject), alert());
		type(ask, R.id.subjectField, "Back");
		click(ask, R.id.sendBtn);
		assertEquals(app.getString(R.string.PleaseEnterQuestion), alert());
		// A refused question starts no screen.
		assertNull(shadowOf(ask).peekNextStartedActivity());
	}

	@Test
	public void aGatewayErrorPageFromTheHelpdeskIsReportedAndTheSpinnerGoes() {
		// An HTML error page with status 502 instead of the helpdesk's normal reply.
		byte[] page = "<html><head><title>502 Bad Gateway</title></head><body><h1>502 Bad Gateway</h1><hr><p>nginx</p></body></html>".getBytes(StandardCharsets.UTF_8);
		HttpHandler gateway = exchange -> {
			exchange.sendResponseHeaders(502, page.length);
			exchange.getResponseBody().write(page);
		};
		String failed = app.getString(R.string.TheDataCannotBeLoaded_PleaseCheckYourInternetConnection);
		RegistrationActivity registration = open(R.id.liveSupportBtn, RegistrationActivity.class);
		type(registration, R.id.emailField, "cy@mail.example");
		try {
			StandIns.host("support-desk.example", gateway);
			click(registration, R.id.registerBtn);
			waitFor(() -> failed.equals(alert()));
			assertFalse(spinning());
			// With the real helpdesk back, registering succeeds, so only the question goes to the
			// failing host.
			StandIns.host("support-desk.example", StandIns.helpdesk());
			NewQuestionActivity ask = submit(registration, R.id.registerBtn, NewQuestionActivity.class);
			type(ask, R.id.subjectField, "Neck");
			type(ask, R.id.descriptionField, "It clicks");
			StandIns.host("helpdesk.zendesk.example", gateway);
			// Clears the earlier alert, so the wait below is met only by the alert from the failed
			// send.
			ShadowAlertDialog.reset();
			click(ask, R.id.sendBtn);
			waitFor(() -> failed.equals(alert()));
			assertFalse(spinning());
			assertNull(shadowOf(ask).peekNextStartedActivity());
		} finally {
			// The helpdesk is put back on both hosts even if an assertion failed, so later tests
			// are not affected.
			StandIns.host("support-desk.example", StandIns.helpdesk());
			StandIns.host("helpdesk.zendesk.example", StandIns.helpdesk());
		}
	}

	@Test
	public void replyOnATicketMissingFromTheDatabaseDoesNothing() {
		// Makes a profile, and so a database, without using the More screen it opens.
		more();
		// Ticket id "404" does not exist in the database.
		AnswerActivity answer = Robolectric.buildActivity(AnswerActivity.class, new Intent(app, AnswerActivity.class).putExtra("ticket_id", "404")).setup().get();
		click(answer, R.id.replyBtn);
		assertNull(shadowOf(answer).peekNextStartedActivity());
	}

	@Test
	public void beAGuruOpensTheContactMailChooser() {
		BeGuruActivity guru = open(R.id.beGuruBtn, BeGuruActivity.class);
		click(guru, R.id.contactUs);
		Intent chooser = shadowOf(guru).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a send intent of type message/rfc822 with a fixed address and the
		// YogaGuru subject.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {"support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(app.getString(R.string.YogaGuru), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void creditsShowTheCreditsPage() throws Exception {
		YogaWebViewActivity credits = open(R.id.creditsBtn, YogaWebViewActivity.class);
		String url = shadowOf((WebView) credits.findViewById(R.id.creditsContent)).getLastLoadedUrl();
		assertEquals("file:///android_asset/credits/Credits-en.html", url);
		// Opening the asset shows the loaded page really exists; a missing file throws.
		app.getAssets().open("credits/Credits-en.html").close();
	}

	@Test
	public void helpListsTheTopicsAndOpensOne() {
		HelpActivity help = open(R.id.helpBtn, HelpActivity.class);
		ListView topics = help.findViewById(android.R.id.list);
		assertEquals(4, topics.getAdapter().getCount());
		// The fourth topic opens a page headed "Live support", loaded from HTML data rather than a
		// URL.
		shadowOf(topics).performItemClick(3);
		YogaWebViewActivity page = next(help, YogaWebViewActivity.class);
		assertEquals("Live support", text(page.findViewById(R.id.header)));
		String html = shadowOf((WebView) page.findViewById(R.id.creditsContent)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h4>Live support</h4>"));

		// With the language preference set to "de", the help list still has four topics.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lang", "de").commit();
		click(more, R.id.helpBtn);
		assertEquals(4, ((ListView) next(more, HelpActivity.class).findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void otherAppsShowTheAdverts() {
		AdvertsActivity adverts = open(R.id.otherAppsBtn, AdvertsActivity.class);
		assertEquals("Pilates Sample", text(adverts.findViewById(R.id.title)));
		// The first advert hides the previous arrow, and the last one hides the next arrow.
		assertEquals(View.INVISIBLE, adverts.findViewById(R.id.prevImg).getVisibility());
		click(adverts, R.id.nextImg);
		assertEquals("Meditation Sample", text(adverts.findViewById(R.id.title)));
		assertEquals(View.INVISIBLE, adverts.findViewById(R.id.nextImg).getVisibility());
		click(adverts, R.id.getNowBtn);
		// Get now opens the advert's market URL.
		assertEquals("market://details?id=com.example.meditation", shadowOf(adverts).getNextStartedActivity().getDataString());
	}

	@Test
	public void logoutAsksThenReturnsToTheProfiles() {
		click(more(), R.id.logoutBtn);
		assertEquals(app.getString(R.string.AreYouSureYouWantToLogOut), alert());
		// The negative button cancels: nothing is started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertNull(shadowOf(more).peekNextStartedActivity());
		click(more, R.id.logoutBtn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		// Confirming starts the profile list with FLAG_ACTIVITY_CLEAR_TOP.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(more).peekNextStartedActivity().getFlags());
		next(more, AccountActivity.class);
	}
}
