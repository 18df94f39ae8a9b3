/*
 * These Robolectric tests drive the train booking flow through its screens: cart, travelers and
 * contact details are written to shared preferences, the booking form is built, and each screen it
 * starts is built from the started intent and its result handed back by hand. Tests share the
 * application context and preference keys such as "shoppingCart", "travelerInfos", "contactInfo"
 * and "selectSeats", and each test seeds only what it needs after setUp. Background work is
 * awaited by sleeping and idling the main looper until an expected key or started activity
 * appears. The private helpers at the end build the fixtures and wrap the start, build and answer
 * cycle.
 */
package com.dalnevio.chinatrainsV2.booking;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.activity.A_Seat;
import com.dalnevio.chinatrainsV2.activity.AccountContactInformation;
import com.dalnevio.chinatrainsV2.activity.AccountMyBookings;
import com.dalnevio.chinatrainsV2.activity.AccountTravelerInformation;
import com.dalnevio.chinatrainsV2.activity.MainUi;
import com.dalnevio.chinatrainsV2.activity.SearchBookingForm;
import com.dalnevio.chinatrainsV2.activity.SearchBookingFormPolicy;
import com.dalnevio.chinatrainsV2.activity.SearchBookingResult;
import com.dalnevio.chinatrainsV2.activity.SearchTicketCollection;
import com.dalnevio.chinatrainsV2.utils.SPHelp;
import com.dalnevio.chinatrainsV2.utils.Tools;
import com.dalnevio.chinatrainsV2.utils.Urls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import backend.BackendHost;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BookingFormTest {

    /**
     * Application context fetched in setUp; every SPHelp and Tools read or write in these tests
     * goes through it.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Called first in every test, before any screen exists; the failure test later calls
        // BackendHost.unreachable() on top of it.
        BackendHost.install();
        app = RuntimeEnvironment.getApplication();
        // Seeds "country_list" from the backend's countries.json before any screen is built.
        SPHelp.set(app, "country_list", BackendServer.data("countries.json"));
    }

    @Test
    public void formTotalsTheCartAndShowsWhatItsScreensReturn() throws Exception {
        putCart();
        putTravelers(false);
        // Request code 0 is the plain entry; the cart-row test shows the account screen opening
        // the form with 1 instead.
        ActivityController<SearchBookingForm> controller = form(0);
        SearchBookingForm form = controller.get();
        // Adult only: G101 (553 + fee 50) + K1 (280 + fee 30) = 913 CNY, 913 / 6.5 -> USD 141.
        assertEquals("CNY913(USD141)", text(form, R.id.tv_search_bookingform_totalPrice));
        // Child 1 is the K1 row, the second cart entry; the reference is kept so its remove button
        // can be tapped later in the test.
        View row = ((ViewGroup) form.findViewById(R.id.lv_search_bookingform_ticket)).getChildAt(1);
        assertEquals("K1  Beijing - Xian", text(row, R.id.tv_search_bookingformlist_train));
        // Only the suffix is checked because the row starts with the date putCart derives from
        // today; G101 stores its arrival under "ArrTime", not "arrivalTime".
        assertTrue(text(((ViewGroup) row.getParent()).getChildAt(0), R.id.tv_search_bookingformlist_time).endsWith("  07:00 - 12:28"));
        // Every dollar figure asserted in these tests is the CNY amount divided by 6.5 and rounded
        // up, here 30 / 6.5 = 4.62 shown as $5.
        assertEquals("Service fee: CNY30.0($5) per ticket", text(row, R.id.tv_search_bookingformlist_fee));

        form.findViewById(R.id.ll_search_bookingform_traveler).performClick();
        // putTravelers(false) left Tom, row 1, unselected, so this tap adds him to the booking.
        AccountTravelerInformation travelers = (AccountTravelerInformation) open(form, AccountTravelerInformation.class);
        ((ViewGroup) travelers.findViewById(R.id.lv_search_bookingform_traveler)).getChildAt(1)
                .findViewById(R.id.iv_select).performClick();
        travelers.findViewById(R.id.btn_done_traveler).performClick();
        answer(form, travelers);
        // Each selected traveler gets one line, surname first, with the type from "travellerType"
        // in brackets.
        assertEquals("LEE Anna (Adult)\nLEE Tom (Child)", text(form, R.id.tv_search_bookingform_traveler));
        // Child fares: G101 full, K1 sleeper 75 %: 1206 + 310 + 240 = 1756 CNY -> USD 271.
        assertEquals("CNY1756(USD271)", text(form, R.id.tv_search_bookingform_totalPrice));
        // With K1 gone only G101 remains, adult plus child: (553 + 50) * 2 = 1206 CNY, 1206 / 6.5
        // = 185.5 -> USD 186.
        row.findViewById(R.id.bt_search_bookingformlist_remove).performClick();
        assertEquals("CNY1206(USD186)", text(form, R.id.tv_search_bookingform_totalPrice));
        // The removal is written back to the stored cart, not only dropped from the list.
        assertEquals(1, Tools.LoadShoppingCart(app).length());

        form.findViewById(R.id.ll_search_bookingform_contact).performClick();
        Activity contact = open(form, AccountContactInformation.class);
        ((EditText) contact.findViewById(R.id.et_contactinfo_name)).setText("Anna Lee");
        ((TextView) contact.findViewById(R.id.tv_nationality)).setText("Canada");
        ((EditText) contact.findViewById(R.id.et_contactinfo_email)).setText("anna@example.com");
        ((EditText) contact.findViewById(R.id.et_contactinfo_phone)).setText("5550100");
        contact.findViewById(R.id.bt_contactinfo_save).performClick();
        // The contact screen's result is never handed back; pausing and resuming the form is what
        // makes it show the saved contact.
        controller.pause().resume();
        assertEquals("Anna Lee\nanna@example.com", text(form, R.id.tv_search_bookingform_contact));

        form.findViewById(R.id.ll_search_bookingform_ticketCollection).performClick();
        // Peek leaves the for-result record in place, so answer() can still pop it after open()
        // has popped the plain start record.
        Intent asked = shadowOf(form).peekNextStartedActivityForResult().intent;
        assertEquals(1, asked.getIntExtra("mailTicketType", -1));
        // These extras are what the form passes once the cart holds only G101.
        assertEquals("31", asked.getStringExtra("deliveryFeeDisplay"));
        Activity collection = open(form, SearchTicketCollection.class);
        // The hotel option must be chosen before the name and address; tapping bt_addTrain then
        // finishes the screen with its result.
        collection.findViewById(R.id.rl_search_ticketcollection_hotel).performClick();
        ((EditText) collection.findViewById(R.id.et_search_ticketcollection_hotelName)).setText("Peace Hotel");
        ((EditText) collection.findViewById(R.id.et_search_ticketcollection_hotelAddress)).setText("20 Nanjing Road");
        collection.findViewById(R.id.bt_addTrain).performClick();
        answer(form, collection);
        // The summary joins the option label with the hotel name and address, comma separated.
        assertEquals("Deliver to my China hotel: Peace Hotel, 20 Nanjing Road",
                text(form, R.id.tv_search_bookingform_ticketCollection));

        form.findViewById(R.id.ll_search_bookingform_seat).performClick();
        Activity seat = open(form, A_Seat.class);
        // Two travelers are selected, so two seats are picked; the summary lists the class and the
        // seats run together.
        seat.findViewById(R.id.cb_ASeat_Second1A).performClick();
        seat.findViewById(R.id.cb_ASeat_Second1B).performClick();
        seat.findViewById(R.id.tv_ASeat_done).performClick();
        answer(form, seat);
        assertEquals("Second: 1A1B", text(form, R.id.tv_search_bookingform_seat));

        form.findViewById(R.id.tv_search_bookingform_policy).performClick();
        // The policy screen is a plain start, so it is read with getNextStartedActivity and
        // nothing is answered.
        Intent policy = shadowOf(form).getNextStartedActivity();
        assertEquals(SearchBookingFormPolicy.class.getName(), policy.getComponent().getClassName());
        assertEquals(Urls.POLICY, policy.getStringExtra("url"));
    }

    @Test
    public void childFaresFollowTheTrainClassAndTheHongKongList() throws Exception {
        // GetTotalPrice is called directly, with no screen, so the Hong Kong child price list must
        // be stored first.
        Tools.set(app, "hkChildPrices", new JSONObject(BackendServer.data("fees.json")).getString("hkChildPrices"));
        // Both Anna and Tom are selected, which is why each expected total counts the fare twice.
        putTravelers(true);
        JSONArray travelers = new JSONArray((String) SPHelp.get(app, "travelerInfos", ""));
        // A high-speed sleeper has no 75 % child fare: (400 + fee 50) * 2 = 900 CNY.
        JSONArray cart = new JSONArray().put(trip("D311", "Beijing South", "Shanghai", "19:36", "Soft Sleeper", "400", ""));
        assertEquals("CNY900(USD139)", Tools.GetTotalPrice(app, cart, travelers, "6.5", false, 60, 100, 300, 50, 30, 20, 10));
        // A Hong Kong seat missing from the child price list is a full fare: (1000 + fee 60) * 2.
        cart = new JSONArray().put(trip("G79", "Beijing West", "Hong Kong West Kowloon", "10:00", "Business Class", "1000", ""));
        assertEquals("CNY2120(USD327)", Tools.GetTotalPrice(app, cart, travelers, "6.5", false, 60, 100, 300, 50, 30, 20, 10));
    }

    @Test
    public void savedSeatsBeyondTheTravelersAreNotRestored() throws Exception {
        putCart();
        putTravelers(true);
        // The saved choice holds three seats while only two travelers are selected.
        SPHelp.set(app, "selectSeats", "{\"seats_edz\":\"1A1B1C\"}");
        A_Seat seat = Robolectric.buildActivity(A_Seat.class).setup().get();
        // The third saved seat stays unchecked when the seat screen is created.
        assertTrue(!((CheckBox) seat.findViewById(R.id.cb_ASeat_Second1C)).isChecked());
        seat.findViewById(R.id.tv_ASeat_done).performClick();
        // Only the restored seats are returned, so the surplus seat is dropped from the saved JSON
        // as well.
        assertEquals("1A1B", new JSONObject(shadowOf(seat).getResultIntent().getStringExtra("selectSeats")).getString("seats_edz"));
    }

    @Test
    public void ticketCollectionWithAnEmptyCartAndNoSelfCollection() throws Exception {
        // No cart is stored here, and mailTicketType 2 is passed in directly rather than coming
        // from a form.
        SearchTicketCollection collection = Robolectric.buildActivity(SearchTicketCollection.class,
                new Intent(app, SearchTicketCollection.class).putExtra("mailTicketType", 2)).setup().get();
        collection.findViewById(R.id.rl_search_ticketcollection_checkinDate).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        // Mail ticket type 2 greys out self-collection, and a tap on it selects nothing.
        collection.findViewById(R.id.tv_search_ticketcollection_myself).performClick();
        collection.findViewById(R.id.bt_addTrain).performClick();
        assertEquals("Please select the ticket collection type.", ShadowToast.getTextOfLatestToast());
        // The refusal keeps the screen open, so the traveler can still pick a type.
        assertTrue(!collection.isFinishing());
    }

    @Test
    public void pickedCheckInDateIsTheDayShownAtAnyTimeOfDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // UTC is forced so the 20:00 and 08:00 cases fall on different China days; the finally
        // block restores the default for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            putCart();
            SearchTicketCollection collection = Robolectric.buildActivity(SearchTicketCollection.class).setup().get();
            Calendar day = Calendar.getInstance();
            // The pick is three days ahead and the expected label is formatted with the same
            // default zone.
            day.add(Calendar.DATE, 3);
            for (int hour : new int[]{20, 8}) {
                collection.findViewById(R.id.rl_search_ticketcollection_checkinDate).performClick();
                // The clock of the screen's calendar: China is on the next day at 20:00 UTC.
                ((Calendar) ReflectionHelpers.getField(collection, "calendar")).set(Calendar.HOUR_OF_DAY, hour);
                // The screen's calendar hour is changed after the dialog opens and before the pick
                // is confirmed.
                DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
                dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Idling runs callbacks the confirm tap posted before the label is read.
                shadowOf(getMainLooper()).idle();
                assertEquals(new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault()).format(day.getTime()),
                        text(collection, R.id.tv_search_ticketcollection_checkinDate));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void submitChecksEachMissingInputInTurnAndPostsNothing() throws Exception {
        // The first three checks each need a fresh form because cart, travelers and contact are
        // only put in storage between them.
        assertRefused(form(0).get(), "Your shopping cart is empty.");
        putCart();
        assertRefused(form(0).get(), "Please select travelers.");
        putTravelers(true);
        assertRefused(form(0).get(), "Please fill in the contact information.");
        putContact();
        // From here one form is reused, since collection type and agreement are set on the form
        // itself.
        SearchBookingForm form = form(0).get();
        assertRefused(form, "Please select the ticket collection type.");
        chooseSelfCollection(form);
        assertRefused(form, "Please agree to the terms and conditions.");
    }

    @Test
    public void submitBooksAndTheResultLeadsOn() throws Exception {
        SearchBookingForm form = agreedForm();
        form.findViewById(R.id.bt_search_bookingform_submit).performClick();
        // The booking request runs in the background, so the next screen only appears after
        // polling.
        Intent next = waitForStart(form);
        String trackingNo = next.getStringExtra("trackingNo");
        assertTrue(trackingNo.startsWith("CT"));
        // "myBookings" holds exactly the new number, as it is the only booking made in this test.
        assertEquals(trackingNo, SPHelp.get(app, "myBookings", ""));
        // A successful booking empties the stored cart.
        assertEquals(0, Tools.LoadShoppingCart(app).length());

        SearchBookingResult result = Robolectric.buildActivity(SearchBookingResult.class, next).setup().get();
        assertEquals("Submitted Successfully", text(result, R.id.tv_title_content));
        assertEquals(trackingNo, text(result, R.id.tv_search_bookingresult_trackingNo));
        result.findViewById(R.id.bt_search_bookingresult_seemybookings).performClick();
        Intent bookings = shadowOf(result).getNextStartedActivity();
        assertEquals(AccountMyBookings.class.getName(), bookings.getComponent().getClassName());
        // The flag tells the bookings screen it was reached from the result.
        assertTrue(bookings.getBooleanExtra("isFromResult", false));
        assertMainUi(result, "search", R.id.bt_search_bookingresult_continue);
        assertMainUi(result, "account", R.id.rb_account);
        assertMainUi(result, "trainguide", R.id.rb_train_guide);
        // The back key also returns to the search tab of MainUi.
        assertMainUi(result, "search", KeyEvent.KEYCODE_BACK);
    }

    @Test
    public void failedBookingOpensSubmissionFailed() throws Exception {
        SearchBookingForm form = agreedForm();
        BackendHost.unreachable();
        form.findViewById(R.id.bt_search_bookingform_submit).performClick();
        Intent next = waitForStart(form);
        assertTrue(next.getBooleanExtra("isError", false));
        // A failed booking leaves both trips in the cart.
        assertEquals(2, Tools.LoadShoppingCart(app).length());
        SearchBookingResult result = Robolectric.buildActivity(SearchBookingResult.class, next).setup().get();
        assertEquals("Submission Failed", text(result, R.id.tv_title_content));
        result.findViewById(R.id.bt_search_bookingresult_return).performClick();
        assertTrue(result.isFinishing());
        // A fresh result screen is built because the first is already finishing after the return
        // tap.
        result = Robolectric.buildActivity(SearchBookingResult.class, next).setup().get();
        assertMainUi(result, "search", R.id.bt_search_bookingresult_cancel);
    }

    @Test
    public void ratingPromptShowsMonthlyAndNeverAfterRating() throws Exception {
        // The first result screen prompts; the second, straight after, does not.
        assertTrue(prompted());
        assertTrue(!prompted());
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DATE, -1);
        // Moving "oneMonthTime" to yesterday makes the next result screen prompt again.
        Tools.set(app, "oneMonthTime", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(past.getTime()));
        assertTrue(prompted());
        // Rating sets "noOpen"; the flag reset above would otherwise start a new cycle.
        Tools.set(app, "noOpen", "true");
        assertTrue(!prompted());
    }

    @Test
    public void cartRowShowsTheCountAndOpensTheForm() throws Exception {
        ActivityController<MainUi> controller = Robolectric.buildActivity(MainUi.class).setup();
        MainUi main = controller.get();
        shadowOf(getMainLooper()).idle();
        // The account tab is found by its fragment tag after idling lets the fragment transaction
        // run.
        Fragment account = main.getSupportFragmentManager().findFragmentByTag("account");
        View badge = account.getView().findViewById(R.id.tv_shopping_count);
        assertEquals(View.GONE, badge.getVisibility());
        putCart();
        // The first trip was put in the cart more than a day ago.
        JSONArray cart = Tools.LoadShoppingCart(app);
        // Ageing the first trip by 25 hours puts it past a full day.
        cart.getJSONObject(0).put("bookTime", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        SPHelp.set(app, "shoppingCart", cart.toString());
        controller.pause().resume();
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge still counts the aged trip before the form has been opened.
        assertEquals("2", ((TextView) badge).getText().toString());
        account.getView().findViewById(R.id.ll_account_index_shoppingCart).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchBookingForm.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("requestCode", 0));
        Robolectric.buildActivity(SearchBookingForm.class, intent).setup();
        // Building the form from the account screen's intent leaves only K1 in the stored cart,
        // the aged G101 trip gone.
        assertEquals("K1", Tools.LoadShoppingCart(app).getJSONObject(0).getString("trainNo"));
        controller.pause().resume();
        assertEquals("1", ((TextView) badge).getText().toString());
    }

    private boolean prompted() {
        // Reset first so a dialog from an earlier build in the same test does not count as a
        // prompt.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(SearchBookingResult.class, new Intent().putExtra("trackingNo", "CT1")).setup();
        return ShadowAlertDialog.getLatestAlertDialog() != null;
    }

    private void assertRefused(SearchBookingForm form, String toast) {
        form.findViewById(R.id.bt_search_bookingform_submit).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // The loading view staying hidden shows the refused submit started no request.
        assertEquals(View.GONE, form.findViewById(R.id.loading).getVisibility());
    }

    private void assertMainUi(Activity from, String tab, int idOrKey) {
        // A value equal to KEYCODE_BACK is sent as a key press; any other value is treated as a
        // view id to click.
        if (idOrKey == KeyEvent.KEYCODE_BACK) {
            from.onKeyDown(idOrKey, new KeyEvent(KeyEvent.ACTION_DOWN, idOrKey));
        } else {
            from.findViewById(idOrKey).performClick();
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(MainUi.class.getName(), intent.getComponent().getClassName());
        // The "MainUi" extra names the tab the main screen should open on.
        assertEquals(tab, intent.getStringExtra("MainUi"));
    }

    /** A form with cart, travelers, contact, self-collection and the terms agreed: ready to submit. */
    private SearchBookingForm agreedForm() throws Exception {
        putCart();
        putTravelers(true);
        putContact();
        SearchBookingForm form = form(0).get();
        // Self-collection is chosen because it needs no further fields on the collection screen.
        chooseSelfCollection(form);
        ((CheckBox) form.findViewById(R.id.cb_search_bookingform_agree)).setChecked(true);
        return form;
    }

    private void chooseSelfCollection(SearchBookingForm form) {
        form.findViewById(R.id.ll_search_bookingform_ticketCollection).performClick();
        Activity collection = open(form, SearchTicketCollection.class);
        collection.findViewById(R.id.tv_search_ticketcollection_myself).performClick();
        collection.findViewById(R.id.bt_addTrain).performClick();
        answer(form, collection);
    }

    /** Opens the form and waits for the caculate figures. */
    private ActivityController<SearchBookingForm> form(int requestCode) throws Exception {
        ActivityController<SearchBookingForm> controller = Robolectric.buildActivity(SearchBookingForm.class,
                new Intent(app, SearchBookingForm.class).putExtra("requestCode", requestCode)).setup();
        // Polls every 50 ms, up to 100 times (about 5 s), until the form's background load has
        // stored "hkChildPrices"; the sleep lets that work run and idling runs what it posts to
        // the main thread. If the key never appears the loop ends without failing.
        for (int i = 0; i < 100 && Tools.get(app, "hkChildPrices", "").equals(""); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // One more idle runs any callbacks posted after the key was written.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /** Builds the screen the form started, checking its class. */
    private Activity open(Activity form, Class<? extends Activity> screen) {
        // Pops the plain start record; the matching for-result record stays for answer().
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the finished screen's result back to the form. */
    private void answer(Activity form, Activity screen) {
        // The screen must have finished itself, or there is no result to hand back.
        assertTrue(screen.isFinishing());
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        // Delivers the screen's result code and data to the form's onActivityResult under the
        // request code the form used.
        shadowOf(form).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private Intent waitForStart(Activity form) throws Exception {
        Intent next = null;
        // Polls every 50 ms, up to 200 times (about 10 s), for the form to start its next screen.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
            next = shadowOf(form).getNextStartedActivity();
        }
        assertEquals(SearchBookingResult.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Overload for list rows, whose fields are looked up inside the row view.
     */
    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A trip added from the search results and one from a train detail, both name sets. */
    private void putCart() throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 10);
        // The departure date is ten days ahead, in the same display format the check-in test uses.
        String date = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault()).format(calendar.getTime());
        JSONArray cart = new JSONArray();
        cart.put(trip("G101", "Beijing South", "Shanghai Hongqiao", "07:00", "Second Class", "553", date).put("ArrTime", "12:28"));
        // K1 stores its arrival as "arrivalTime" and G101 as "ArrTime", so both key spellings
        // reach the form.
        cart.put(trip("K1", "Beijing", "Xian", "18:00", "Hard Sleeper", "280", date).put("arrivalTime", "06:30"));
        SPHelp.set(app, "shoppingCart", cart.toString());
    }

    private JSONObject trip(String no, String from, String to, String dep, String type, String cny, String date) throws Exception {
        // Each field is stored under both key spellings; "bookTime" is now, which the cart-row
        // test later moves back.
        return new JSONObject().put("TrainNo", no).put("trainNo", no).put("FromStop", from)
                .put("departureStation", from).put("ToStop", to).put("arrivalStation", to)
                .put("DepTime", dep).put("name", type).put("typeName", type)
                .put("rmb", cny).put("priceCNY", cny).put("departureDate", date).put("bookTime", System.currentTimeMillis());
    }

    private void putTravelers(boolean childSelected) throws Exception {
        JSONArray travelers = new JSONArray();
        // Anna is an adult (type 0) and is always selected.
        travelers.put(new JSONObject().put("surname", "LEE").put("givenName", "Anna").put("passport", "P1")
                .put("travellerType", 0).put("isSelected", true));
        // Tom is a child (type 1), selected only when asked.
        travelers.put(new JSONObject().put("surname", "LEE").put("givenName", "Tom").put("passport", "P2")
                .put("travellerType", 1).put("isSelected", childSelected));
        SPHelp.set(app, "travelerInfos", travelers.toString());
    }

    private void putContact() throws Exception {
        // The same values the first test types into the contact screen.
        SPHelp.set(app, "contactInfo", new JSONObject().put("name", "Anna Lee").put("country", "Canada")
                .put("email", "anna@example.com").put("phone", "5550100").toString());
    }
}
