/*
 * Checks the Premium screen's purchases and the individual-program request form, driving real
 * screens under Robolectric while MarketBillingStandIn answers purchase requests and StandIns runs
 * the mail server. Each test opens the Dashboard, reaches Premium from its menu or a button, then
 * waits for the billing service to bind before tapping an offer. A purchase is paid only when
 * market.payNext() is called before the tap, and the results are read back from the "premium" and
 * "ind_program" booleans in the default SharedPreferences. The request-form tests set both flags
 * directly, fill the photo slots by handing camera or gallery results to the form, and check the
 * mail that arrives.
 */
package com.soldaria.yogacom.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.soldaria.yogacom.pro.billing.BillingHelper;
import com.soldaria.yogacom.pro.billing.Products;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import standins.MarketBillingStandIn;
import standins.StandIns;

/** Premium: subscriptions and the individual program through the Market, and the request form. */
public class PremiumTest extends AppTest {

	/**
	 * Bound to app anew before each test; its requested list records, in order, the product ids
	 * the screens asked to buy.
	 */
	private MarketBillingStandIn market;

	@Before
	public void market() {
		market = MarketBillingStandIn.bind(app);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	/** Waits until the screen's billing service is connected to the Market. */
	private <T extends Activity> T billing(T screen) {
		// Taps on an offer only reach the Market once a service connection exists, so every
		// Premium screen passes through here before a click.
		waitFor(() -> !shadowOf(app).getBoundServiceConnections().isEmpty());
		return screen;
	}

	/** Premium from the Dashboard's menu. */
	private PremiumActivity premium() {
		// Menu.FIRST + 2 is the Dashboard menu item that the following next() proves leads to
		// PremiumActivity.
		shadowOf(dashboard).clickMenuItem(Menu.FIRST + 2);
		return billing(next(dashboard, PremiumActivity.class));
	}

	/** Back on the Dashboard, as when the screens above it close. */
	private String dashboardLine() {
		// Running onResume again makes the Dashboard rebuild expiresInText from the current
		// preferences, as it would when a screen above it closes.
		new Instrumentation().callActivityOnResume(dashboard);
		return text(dashboard.findViewById(R.id.expiresInText));
	}

	private boolean pref(String name) {
		// A missing key reads as false, so a flag counts only when some code has written it as
		// true.
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(name, false);
	}

	private boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void unpaidSubscriptionUnlocksNothing() {
		dashboard();
		PremiumActivity premium = premium();
		assertTrue(shown(premium, R.id.oneMonthSubscription) && shown(premium, R.id.yearSubscriptionContainer));
		// With no purchase, neither the renew button nor the individual-program button is offered.
		assertFalse(shown(premium, R.id.renewSubscription) || shown(premium, R.id.orderIndProgramBtn));
		click(premium, R.id.oneMonthSubscription);
		// No payNext() came first, so the one-month request is recorded but left unpaid.
		assertEquals(Products.ONE_MONTH_PURCHASE.getValue(), market.requested.get(0));
		assertFalse(BillingHelper.latestPurchase.isPurchased());
		assertFalse(pref("premium"));
		assertEquals(app.getString(R.string.NoSubscriptionBought), dashboardLine());
		click(premium, R.id.readMoreBtn);
		next(premium, PackagesAndMusicActivity.class);
	}

	@Test
	public void paidSubscriptionIsSavedAndShown() {
		dashboard();
		click(dashboard, R.id.renewNowBtn);
		PremiumActivity offers = billing(next(dashboard, PremiumActivity.class));
		// Arms the Market so the next request completes as paid; it must come before the tap it
		// applies to.
		market.payNext();
		click(offers, R.id.yearSubscriptionContainer);
		assertTrue(pref("premium"));
		String line = dashboardLine();
		// Either 364 or 365 is accepted, so the check passes whichever of the two the Dashboard
		// shows for a year bought moments ago.
		assertTrue(line, line.matches("Subscription expires in 36[45] days"));

		PremiumActivity premium = premium();
		// Once paid, Premium offers renewal and the individual program instead of the subscription
		// choices.
		assertTrue(shown(premium, R.id.renewSubscription) && shown(premium, R.id.orderIndProgramBtn));
		assertFalse(shown(premium, R.id.oneMonthSubscription));
		click(premium, R.id.renewSubscription);
		// Renew brings back the subscription offers and hides the individual-program button again.
		assertTrue(shown(premium, R.id.oneMonthSubscription) && !shown(premium, R.id.orderIndProgramBtn));
	}

	@Test
	public void individualProgramOpensTheFormOnlyOncePaid() {
		dashboard();
		// Sets premium directly, because only a paid user is shown orderIndProgramBtn.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("premium", true).commit();
		PremiumActivity premium = premium();
		click(premium, R.id.orderIndProgramBtn);
		IndividualProgramActivity offer = next(premium, IndividualProgramActivity.class);
		waitFor(() -> true);
		click(offer, R.id.priceText);
		assertEquals(Products.INDIVIDUAL_PROGRAM.getValue(), market.requested.get(0));
		// An unpaid request leaves the offer screen open and writes no ind_program flag.
		assertFalse(offer.isFinishing() || pref("ind_program"));

		market.payNext();
		click(offer, R.id.priceText);
		// The paid tap closes the offer and sets both flags, so the same button on Premium now
		// opens the request form.
		assertTrue(offer.isFinishing() && pref("ind_program") && pref("premium"));
		click(premium, R.id.orderIndProgramBtn);
		next(premium, RequestProgramActivity.class);
	}

	/** The request form, reached as a paid individual program reaches it. */
	private RequestProgramActivity form() {
		dashboard();
		// Writing both flags skips the Market, so every form test starts on the request form
		// without a purchase.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("premium", true).putBoolean("ind_program", true).commit();
		PremiumActivity premium = premium();
		click(premium, R.id.orderIndProgramBtn);
		return next(premium, RequestProgramActivity.class);
	}

	private AlertDialog send(RequestProgramActivity form, String email) {
		type(form, R.id.email, email);
		click(form, R.id.sendBtn);
		// Returns whichever alert the send button raised last: a refusal message, or the
		// confirmation whose positive button actually sends.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void requestFormRefusesMissingEmailInvalidEmailAndMissingPhoto() {
		RequestProgramActivity form = form();
		// The checks run in a fixed order: a blank email (here a single space) is refused first,
		// then the malformed "ann@", and only a valid address reaches the missing side photo.
		assertEquals(app.getString(R.string.PleaseEnterYourEmail), shadowOf(send(form, " ")).getMessage());
		assertEquals(app.getString(R.string.VerifyYourEmail), shadowOf(send(form, "ann@")).getMessage());
		assertEquals(app.getString(R.string.PleaseSelectSideViewImage), shadowOf(send(form, "ann@mail.example")).getMessage());
		// None of the refusals sends anything.
		assertEquals(0, StandIns.mail().getReceivedMessages().length);
	}

	private static void picture(String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// Writes a small 60 by 90 PNG that the form can decode as a real photo.
			Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Taps a photo and picks the dialog's item; returns what the form asked the device for. */
	private Intent photo(RequestProgramActivity form, int id, int item) {
		click(form, id);
		// Item 0 of the chooser starts the camera and item 1 opens the gallery, as the actions
		// checked by the tests show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// getNextStartedActivity also removes the intent from the queue, so a later peek sees only
		// activities started after it.
		return shadowOf(form).getNextStartedActivity();
	}

	@Test
	public void requestFormIsMailedWithBothPhotosOnceTheMailServerAnswers() throws Exception {
		RequestProgramActivity form = form();
		Intent camera = photo(form, R.id.sidePhoto, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The picture is written to the camera's EXTRA_OUTPUT path before the result arrives, as a
		// real camera would leave it.
		picture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);

		Intent gallery = photo(form, R.id.fullFacePhoto, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The front photo comes from the gallery, so its file is set before the content URI is
		// delivered and read through the registered provider.
		Media.file = new File(app.getCacheDir(), "front.png");
		picture(Media.file.getPath());
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		type(form, R.id.workouts, "3");
		type(form, R.id.workouts2, "5");
		// With the mail server down, the confirmed send must fail without using up the paid
		// program.
		StandIns.stop();
		send(form, "ann@mail.example").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> app.getString(R.string.ErrorSendingEmail_PleaseCheckYourInternetConnection).equals(toast()));
		assertTrue(pref("ind_program"));
		// After a failed send the form stays open and starts no other screen.
		assertEquals(null, shadowOf(form).peekNextStartedActivity());

		StandIns.start();
		send(form, "ann@mail.example").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		MimeMessage mail = StandIns.mail().getReceivedMessages()[0];
		assertEquals("program.requests@mail.example", mail.getAllRecipients()[0].toString());
		// The message body is re-parsed as multipart: the text part first, then the side photo and
		// then the front photo.
		MimeMultipart parts = new MimeMultipart(mail.getDataHandler().getDataSource());
		assertEquals(3, parts.getCount());
		// Carriage returns from MIME line endings are removed so the text can be matched with
		// plain newlines.
		String body = GreenMailUtil.getBody(parts.getBodyPart(0)).replace("\r", "");
		assertTrue(body.contains("ann@mail.example"));
		// The workouts label is followed on its own line by the first count of 3, and the second
		// count of 5 also appears on a line of its own.
		assertTrue(body, body.contains(app.getString(R.string.WorkoutsPerWeek) + "\n3\n") && body.contains("\n5\n"));
		assertEquals("form_photo_side.png", parts.getBodyPart(1).getFileName());
		assertEquals("form_photo_front.png", parts.getBodyPart(2).getFileName());
		// The 90-pixel-high picture arrives 480 pixels high, so the form rescales the photo before
		// attaching it.
		assertEquals(480, BitmapFactory.decodeStream(parts.getBodyPart(2).getInputStream()).getHeight());
		assertEquals(app.getString(R.string.EmailSent), toast());
		// A successful send clears ind_program and moves the form on to the offer screen, so a
		// further request needs a new purchase.
		assertFalse(pref("ind_program"));
		next(form, IndividualProgramActivity.class);
	}

	/** A cancelled camera fills no slot; a picked file that does not decode shows no thumb and is sent as it is. */
	@Test
	public void requestFormCountsNoCancelledPhotoAndSendsOneThatDoesNotDecode() throws Exception {
		RequestProgramActivity form = form();
		// The cancelled camera result leaves the side slot empty, which the next send proves by
		// still asking for the side photo.
		shadowOf(form).receiveResult(photo(form, R.id.sidePhoto, 0), Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.PleaseSelectSideViewImage), shadowOf(send(form, "ann@mail.example")).getMessage());

		Intent gallery = photo(form, R.id.sidePhoto, 1);
		Media.file = new File(app.getCacheDir(), "side.png");
		// The picked file holds text bytes, so decoding fails and the form has no thumbnail to
		// show.
		Files.write(Media.file.toPath(), "not a picture".getBytes());
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		Intent camera = photo(form, R.id.fullFacePhoto, 0);
		picture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
		// The request is still confirmed and mailed, with the undecodable file alongside the real
		// front photo.
		send(form, "ann@mail.example").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		assertEquals(app.getString(R.string.EmailSent), toast());
	}
}
