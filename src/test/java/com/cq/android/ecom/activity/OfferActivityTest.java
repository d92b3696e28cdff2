/*
 * Tests the offer screen of OfferActivity on one hand-built store record passed through the
 * SelectedCoupon extra. It checks the texts shown, which of the four offer rows and redeem buttons
 * appear for given points, and what the phone, directions, stamp and redeem controls start or
 * send. Requests are checked through the lines the data service logs, and each test uses its own
 * device id so that lines from other tests do not match.
 */
package com.cq.android.ecom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cq.android.TestHost;
import com.cq.android.http.CQCloudData;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The offer screen of a store and what its buttons do. */
@RunWith(RobolectricTestRunner.class)
public class OfferActivityTest {

	/**
	 * The screen has four offer slots; these ids list their redeem buttons and rows in slot order.
	 */
	private static final int[] REDEEM = {R.id.RedeemBtnOffer1, R.id.RedeemBtnOffer2, R.id.RedeemBtnOffer3, R.id.RedeemBtnOffer4};
	private static final int[] ROWS = {R.id.RelativeLayoutOffer1, R.id.RelativeLayoutOffer2, R.id.RelativeLayoutOffer3, R.id.RelativeLayoutOffer4};

	/** Opens the screen on store 101 of stubs/stores.json with the user's points and offers of the given points. */
	private static OfferActivity open(int userPoints, int... offerPoints) throws Exception {
		// Offer i gets id 10 + i and text "Offer i", so open(5, 4, 8) makes offers (10, "Offer 0",
		// 4) and (11, "Offer 1", 8) for a user with 5 points.
		JSONArray offers = new JSONArray();
		for (int i = 0; i < offerPoints.length; i++) {
			offers.put(new org.json.JSONObject().put("offer_id", 10 + i).put("offer", "Offer " + i).put("points", offerPoints[i]));
		}
		CQCloudData store = new CQCloudData();
		store.setStoreId(101);
		store.setStoreName("Riverside Coffee");
		store.setStoreMessage("Stamp your card with every cup");
		store.setOperationHours("Mon-Fri 6am-6pm");
		store.setPhone("860-555-0101");
		store.setAddress1("12 Riverside Ave");
		store.setCity("Hartford");
		store.setState("CT");
		store.setZip("06103");
		store.setRedeemCode("BEAN42");
		store.setUserPoints(userPoints);
		store.setOfferInfo(offers);
		// The extra key is the one MainActivity sets on a tap, SelectedCoupon.
		return Robolectric.buildActivity(OfferActivity.class, new Intent().putExtra("SelectedCoupon", store)).setup().get();
	}

	private static String text(OfferActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The redeem buttons shown, as a string of 1s and 0s. */
	private static String shownButtons(OfferActivity screen) {
		// One character per slot in order; for example "1100" means only the first two redeem
		// buttons are visible.
		String shown = "";
		for (int id : REDEEM) {
			shown += screen.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
		}
		return shown;
	}

	@Test
	public void showsTheStoreAndItsOffers() throws Exception {
		TestHost.startDataService();
		OfferActivity screen = open(5, 4, 8);
		assertEquals("Riverside Coffee", text(screen, R.id.store_name));
		assertEquals("Riverside Coffee", text(screen, R.id.StoreNameBottom));
		assertEquals("Stamp your card with every cup", text(screen, R.id.offer_name));
		assertEquals("Mon-Fri 6am-6pm", text(screen, R.id.StoreHours));
		// User points show as the number and " pts.", offer points as the number and "pts - ".
		assertEquals("5 pts.", text(screen, R.id.point_card_value));
		assertEquals("860-555-0101", text(screen, R.id.PhoneButton));
		assertEquals("12 Riverside Ave", text(screen, R.id.StoreAddress1));
		// The second address line joins city, state and zip with a comma and spaces.
		assertEquals("Hartford, CT 06103", text(screen, R.id.StoreAddress2));
		assertEquals("8pts - ", text(screen, R.id.TextViewOfferPoints2));
		assertEquals("Offer 1", text(screen, R.id.TextViewOffer2));
		// 5 points reach the 4-point offer but not the 8-point one, and slots three and four have
		// no offer.
		assertEquals("1000", shownButtons(screen));
		assertEquals(View.GONE, screen.findViewById(R.id.RelativeLayoutOffer3).getVisibility());
		// The map comes from the renderer's stand-in, through the proxy the pom sets.
		ImageView map = (ImageView) screen.findViewById(R.id.ImageViewMap);
		assertEquals(500, map.getLayoutParams().height);
		TestHost.waitFor(() -> map.getDrawable() != null);
		TestHost.waitForRequest("GET /maps/api/staticmap size=600x300 -> 200");
	}

	@Test
	public void redeemButtonsShowAsFarAsThePointsReach() throws Exception {
		// In every case a slot's button shows exactly when the user's points reach that offer's
		// cost; for example 5 points against offers of 1, 3 and 6 give 1, 1, 0, and the empty
		// fourth slot gives 0, so "1100".
		assertEquals("0000", shownButtons(open(3, 4)));
		assertEquals("1000", shownButtons(open(4, 4)));
		assertEquals("0000", shownButtons(open(3, 4, 8)));
		assertEquals("1000", shownButtons(open(7, 4, 8)));
		assertEquals("0000", shownButtons(open(0, 1, 3, 6)));
		assertEquals("1000", shownButtons(open(2, 1, 3, 6)));
		assertEquals("1100", shownButtons(open(5, 1, 3, 6)));
		assertEquals("1110", shownButtons(open(6, 1, 3, 6)));
		assertEquals("0000", shownButtons(open(0, 1, 3, 6, 10)));
		assertEquals("1000", shownButtons(open(2, 1, 3, 6, 10)));
		assertEquals("1100", shownButtons(open(3, 1, 3, 6, 10)));
		assertEquals("1110", shownButtons(open(9, 1, 3, 6, 10)));
		assertEquals("1111", shownButtons(open(10, 1, 3, 6, 10)));
	}

	@Test
	public void noOffersHidesTheFourRows() throws Exception {
		// An empty offer array hides every row, not just the buttons.
		OfferActivity screen = open(5);
		for (int id : ROWS) {
			assertEquals(View.GONE, screen.findViewById(id).getVisibility());
		}
	}

	@Test
	public void phoneButtonDialsTheStore() throws Exception {
		OfferActivity screen = open(0);
		screen.findViewById(R.id.PhoneButton).performClick();
		Intent dial = shadowOf(screen).getNextStartedActivity();
		// The dial intent only fills in the number, dashes kept, and does not place the call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:860-555-0101", dial.getDataString());
	}

	@Test
	public void directionsStartFromSavedThenServiceThenDeviceCoordinates() throws Exception {
		OfferActivity screen = open(0);
		// The destination is the first address line, a newline, then city, comma, state, space,
		// zip, form-encoded, so spaces become +, the newline %0A and the comma %2C.
		String to = "&daddr=12+Riverside+Ave%0AHartford%2CCT+06103";
		// With both pairs set, the saved lat and lon win over the geoservice pair.
		PreferenceManager.getDefaultSharedPreferences(screen).edit()
				.putString("lat", "41.1").putString("lon", "-72.1")
				.putString("lat_geoservice", "41.2").putString("lon_geoservice", "-72.2").commit();
		screen.findViewById(R.id.DirectionsButton).performClick();
		assertEquals("http://maps.google.com/maps?saddr=41.1,-72.1" + to, shadowOf(screen).getNextStartedActivity().getDataString());

		// Empty strings count as unset, so the geoservice pair is used next.
		PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("lat", "").putString("lon", "").commit();
		screen.findViewById(R.id.DirectionsButton).performClick();
		assertEquals("http://maps.google.com/maps?saddr=41.2,-72.2" + to, shadowOf(screen).getNextStartedActivity().getDataString());

		// With no saved coordinates at all, the start comes from the GPS last known location, and
		// the intent targets the maps app's package.
		PreferenceManager.getDefaultSharedPreferences(screen).edit().clear().commit();
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(41.3);
		last.setLongitude(-72.3);
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		screen.findViewById(R.id.DirectionsButton).performClick();
		Intent directions = shadowOf(screen).getNextStartedActivity();
		assertEquals("http://maps.google.com/maps?saddr=41.3,-72.3" + to, directions.getDataString());
		assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());

		// A store without city, state or zip gets directions to its first address line.
		CQCloudData bare = new CQCloudData();
		bare.setAddress1("12 Riverside Ave");
		screen = Robolectric.buildActivity(OfferActivity.class, new Intent().putExtra("SelectedCoupon", bare)).setup().get();
		screen.findViewById(R.id.DirectionsButton).performClick();
		// Preferences stay cleared and the last known location stays set, so the start again comes
		// from the device, and the destination ends with the encoded newline.
		assertEquals("http://maps.google.com/maps?saddr=41.3,-72.3&daddr=12+Riverside+Ave%0A", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void stampSendsTheStoreAndThanks() throws Exception {
		// The device id set here is what the request carries as serialnumber, and reading it needs
		// the READ_PHONE_STATE permission that phone grants.
		TestHost.phone("stamp-phone");
		OfferActivity screen = open(0, 4);
		// The toast is checked at once, while the request is only awaited, as it reaches the
		// service later.
		screen.findViewById(R.id.offer_title).performClick();
		assertEquals("Thank you. You have successfully redeemed this offer.", ShadowToast.getTextOfLatestToast());
		TestHost.waitForRequest("/loyalty_store serialnumber=stamp-phone store_id=101 -> 200 ok");
	}

	/** Taps the redeem button, enters the code and taps Stamp. */
	private static void redeem(OfferActivity screen, int button, String code) {
		screen.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.redeem_code)).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the positive button posted to the main thread, so the toast checked
		// next has been shown.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void redeemWithTheRightCodeInAnyCaseSendsTheOffer() throws Exception {
		TestHost.phone("redeem-phone");
		OfferActivity screen = open(8, 4, 8);
		// A lower-case entry matches the redeem code set in upper case, and the request's
		// offerID=11 is the second offer's id, 10 + 1.
		redeem(screen, R.id.RedeemBtnOffer2, "bean42");
		assertEquals("Thank you. You have successfully redeemed this coupon.", ShadowToast.getTextOfLatestToast());
		TestHost.waitForRequest("/loyalty code=bean42 offerID=11 serialnumber=redeem-phone store_id=101");
	}

	@Test
	public void redeemWithAWrongCodeSendsNothing() throws Exception {
		TestHost.phone("wrong-code-phone");
		OfferActivity screen = open(4, 4);
		redeem(screen, R.id.RedeemBtnOffer1, "BEAN43");
		assertEquals("The code you have entered is not correct.", ShadowToast.getTextOfLatestToast());
		// Gives a request, had one been sent, time to reach the log before the check.
		Thread.sleep(300);
		assertFalse(TestHost.log().contains("serialnumber=wrong-code-phone"));
	}
}
