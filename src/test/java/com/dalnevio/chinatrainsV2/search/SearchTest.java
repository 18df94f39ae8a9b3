/*
 * Robolectric tests of the train search flow. They cover the search tab in MainUi,
 * SearchSelectStation, SearchResult with its filters, sorting and day steps, SearchTrainDetail,
 * and the search history and shopping cart that SPHelp keeps in preferences. setUp calls
 * BackendHost.install and stores three station names with their codes under "trainStation". The
 * picker's typed suggestions and its grid both return stations from that store. Helpers chain the
 * screens: pick hands a station back as the picker's result, pickDate confirms a DatePickerDialog,
 * search returns the intent that starts SearchResult, and results builds that screen. next polls
 * the application for started activities, because some screens are started only after background
 * work. The h1200dp qualifier makes the screen 1200 dp tall, so the lists lay out enough rows for
 * the getChildAt lookups.
 */
package com.dalnevio.chinatrainsV2.search;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.activity.MainUi;
import com.dalnevio.chinatrainsV2.activity.SearchBookingForm;
import com.dalnevio.chinatrainsV2.activity.SearchResult;
import com.dalnevio.chinatrainsV2.activity.SearchSelectStation;
import com.dalnevio.chinatrainsV2.activity.SearchTrainDetail;
import com.dalnevio.chinatrainsV2.utils.SPHelp;
import com.dalnevio.chinatrainsV2.utils.Tools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import backend.BackendHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SearchTest {

    /**
     * The application context, used for the station store, SPHelp and the cart.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        BackendHost.install();
        context = RuntimeEnvironment.getApplication();
        // commit writes at once, so the screens built afterwards read these three stations.
        // "Beijing" and "Beijing West" both match a typed "Beij".
        context.getSharedPreferences("trainStation", 0).edit().putString("Beijing", "BJP")
                .putString("Beijing West", "BXP").putString("Suzhou [Jiangsu]", "SZH").commit();
    }

    @Test
    public void pickStationByTypingFillsTheSearchTab() throws Exception {
        MainUi main = Robolectric.buildActivity(MainUi.class).setup().get();
        // Tapping the arrival field starts the picker; the request intent is kept so its result
        // can be delivered back to main.
        tab(main).findViewById(R.id.tv_search_index_arrivalStation).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        SearchSelectStation picker = Robolectric.buildActivity(SearchSelectStation.class, request).setup().get();
        assertEquals("Arrival Station", text(picker.getWindow().getDecorView(), R.id.tv_title_content));
        AutoCompleteTextView input = (AutoCompleteTextView) picker.findViewById(R.id.actv_search_selectstation);
        input.setText("Beij");
        // Suggestions are filtered off the main thread, so this polls up to 100 rounds of 20 ms
        // until both matches are in the adapter.
        for (int i = 0; i < 100 && input.getAdapter().getCount() != 2; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(2, input.getAdapter().getCount());
        // Robolectric's window has no focus, so the list is opened as focus would.
        input.showDropDown();
        ListView offered = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Position 1 is "Beijing West". The picker answers with result code 20 and the code stored
        // for that name, BXP.
        offered.performItemClick(null, 1, 1);
        assertEquals(20, shadowOf(picker).getResultCode());
        assertEquals("BXP", shadowOf(picker).getResultIntent().getStringExtra("key"));
        // Delivering the picker's result back to main puts the station name into the arrival
        // field.
        shadowOf(main).receiveResult(request, 20, shadowOf(picker).getResultIntent());
        assertEquals("Beijing West", text(tab(main), R.id.tv_search_index_arrivalStation));
    }

    @Test
    public void pickerHistoryGridAndBack() throws Exception {
        // Five trips with searchTime 5 down to 1. For both departures and arrivals, the list shows
        // the first three different stations in stored order, so the repeated Beijing and Shanghai
        // appear once.
        SPHelp.set(context, "searchHistory", new JSONArray().put(trip("Beijing", "Shanghai", 5))
                .put(trip("Xian", "Shanghai", 4)).put(trip("Chengdu", "Lhasa", 3))
                .put(trip("Beijing", "Guilin", 2)).put(trip("Wuhan", "Hong Kong", 1)).toString());
        SearchSelectStation from = picker(10);
        assertEquals("Beijing;Xian;Chengdu;", rows(from.findViewById(R.id.lv_search_selectstation), R.id.tv_search_historylist));
        SearchSelectStation to = picker(20);
        assertEquals("Shanghai;Lhasa;Guilin;", rows(to.findViewById(R.id.lv_search_selectstation), R.id.tv_search_historylist));
        ((ListView) to.findViewById(R.id.lv_search_selectstation)).performItemClick(null, 1, 0);
        assertEquals("Lhasa", shadowOf(to).getResultIntent().getStringExtra("station"));

        ((GridView) from.findViewById(R.id.gv_search_selectstation)).performItemClick(null, 21, 0);
        assertEquals(10, shadowOf(from).getResultCode());
        assertEquals("Suzhou [Jiangsu]", shadowOf(from).getResultIntent().getStringExtra("station"));
        assertEquals("SZH", shadowOf(from).getResultIntent().getStringExtra("key"));

        SearchSelectStation back = picker(20);
        // The back button finishes with the request code as the result code and no data.
        back.findViewById(R.id.ib_back).performClick();
        assertTrue(back.isFinishing());
        assertEquals(20, shadowOf(back).getResultCode());
        assertNull(shadowOf(back).getResultIntent());
    }

    @Test
    public void searchOpensResultsRecordsHistoryAndShowsTheAd() throws Exception {
        MainUi main = Robolectric.buildActivity(MainUi.class).setup().get();
        View ad = tab(main).findViewById(R.id.ll_search_index_ad);
        // The ad text arrives off the main thread, so this waits up to 200 rounds of 20 ms for the
        // ad view to appear.
        for (int i = 0; i < 200 && ad.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals("Book Hong Kong trains at least 6 days before departure.\nService fee from CNY 30 per ticket.",
                text(tab(main), R.id.tv_search_index_ad));
        Intent result = search(main, "Beijing", "Guangzhou", 10);
        String date = text(tab(main), R.id.tv_search_index_departureDate);
        // The results screen gets exactly the date text the tab shows.
        assertEquals(date, result.getStringExtra("departureDate"));

        // Three searches over two trips give two history entries, newest first. Repeating Beijing
        // to Guangzhou does not add a second entry.
        search(main, "Beijing", "Guangzhou", 10);
        search(main, "Beijing", "Shanghai", 10);
        JSONArray history = new JSONArray((String) SPHelp.get(context, "searchHistory", ""));
        assertEquals(2, history.length());
        assertEquals("Shanghai", history.getJSONObject(0).getString("arrivalStation"));
        assertEquals("Guangzhou " + date, history.getJSONObject(1).getString("arrivalStation") + " "
                + history.getJSONObject(1).getString("departureDate"));
    }

    @Test
    public void pickedDateIsTheDayShownAtAnyTimeOfDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to UTC for the test and restored in finally, so tests run
        // afterwards keep the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            MainUi main = Robolectric.buildActivity(MainUi.class).setup().get();
            Object search = main.getSupportFragmentManager().findFragmentByTag("search");
            for (int hour : new int[]{20, 8}) {
                // The clock of the screen's calendar: China is on the next day at 20:00 UTC.
                ((Calendar) ReflectionHelpers.getField(search, "calendar")).set(Calendar.HOUR_OF_DAY, hour);
                // The picked day is eight days after now in UTC, and the shown date must format to
                // that day at both hours.
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DATE, 8);
                pickDate(main, day);
                assertEquals(new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault()).format(day.getTime()),
                        text(tab(main), R.id.tv_search_index_departureDate));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void searchWarnsSwapsAndOpensEmptyResults() throws Exception {
        MainUi main = Robolectric.buildActivity(MainUi.class).setup().get();
        View tab = tab(main);
        // The checks run in order: both stations present, stations different, date chosen. Each
        // failure gives its own toast.
        tab.findViewById(R.id.tv_search).performClick();
        assertEquals("Please fill in the departure and arrival station.", ShadowToast.getTextOfLatestToast());
        pick(main, R.id.tv_search_index_departureStation, "Beijing");
        pick(main, R.id.tv_search_index_arrivalStation, "Beijing");
        tab.findViewById(R.id.tv_search).performClick();
        assertEquals("You've input the same departure & arrival destinations.", ShadowToast.getTextOfLatestToast());
        pick(main, R.id.tv_search_index_arrivalStation, "Lhasa");
        tab.findViewById(R.id.tv_search).performClick();
        assertEquals("Please choose your travel date.", ShadowToast.getTextOfLatestToast());
        // The change icon swaps departure and arrival.
        tab.findViewById(R.id.iv_search_index_change).performClick();
        assertEquals("Lhasa", text(tab, R.id.tv_search_index_departureStation));
        assertEquals("Beijing", text(tab, R.id.tv_search_index_arrivalStation));

        // Passing null keeps the swapped stations, Lhasa to Beijing. The answer lists no trains,
        // and the history stays at its default empty string.
        Intent result = search(main, null, null, 3);
        assertEquals("[]", new JSONObject(result.getStringExtra("response")).getString("Trains"));
        assertEquals("", SPHelp.get(context, "searchHistory", ""));
        SearchResult screen = Robolectric.buildActivity(SearchResult.class, result).setup().get();
        // With no trains, SearchResult shows its no-results view.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_search_result_null).getVisibility());
    }

    @Test
    public void resultRowsExpandToTheirSeats() throws Exception {
        SearchResult result = results("Beijing", "Guangzhou", 10).get();
        View list = result.findViewById(R.id.lv_search_result);
        // Two trains in answer order. "+1" marks T15's arrival on the next day.
        assertEquals("G79;T15;", rows(list, R.id.tv_search_resultlist_trainNo));
        assertEquals("10:00;16:41;", rows(list, R.id.tv_search_resultlist_departureTime));
        assertEquals("18:03;12:33 +1;", rows(list, R.id.tv_search_resultlist_arrivalTime));
        assertEquals("8H3M;19H52M;", rows(list, R.id.tv_search_resultlist_travelTime));
        assertEquals("Results: 2", text(result.getWindow().getDecorView(), R.id.tv_result));

        // Tapping a row's header shows its detail part, where the seats list is filled.
        row(result, 0).findViewById(R.id.ll_search_resultlist).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, row(result, 0).findViewById(R.id.ll_search_resultlist_detail).getVisibility());
        View seats = row(result, 0).findViewById(R.id.rv_search_resultlist);
        assertEquals("Second Class;First Class;Business Class;", rows(seats, R.id.tv_search_resultlistlist_name));
        // Prices show CNY over USD on two lines, one entry per seat type.
        assertEquals("CNY1080/\nUSD153;CNY1724/\nUSD243;CNY3401/\nUSD480;", rows(seats, R.id.tv_search_resultlistlist_price));
        assertEquals("164 left;31 left;1 left;", rows(seats, R.id.tv_search_resultlistlist_ticket));
    }

    @Test
    public void dayStepsAndRefreshStayOnTheShownDay() throws Exception {
        // Zero days ahead, so the shown day is today.
        SearchResult result = results("Beijing", "Guangzhou", 0).get();
        View list = result.findViewById(R.id.lv_search_result);
        View screen = result.getWindow().getDecorView();
        String today = text(screen, R.id.tv_search_result_header);
        // The right arrow loads the next day; settle waits for the loading view to go.
        result.findViewById(R.id.iv_search_result_right).performClick();
        settle(result.findViewById(R.id.loading));
        assertEquals(Tools.GetDayNext(today), text(screen, R.id.tv_search_result_header));
        result.findViewById(R.id.iv_search_result_left).performClick();
        settle(result.findViewById(R.id.loading));
        assertEquals(today, text(screen, R.id.tv_search_result_header));
        // The shown day is today: no step back to yesterday.
        result.findViewById(R.id.iv_search_result_left).performClick();
        assertEquals(View.GONE, result.findViewById(R.id.loading).getVisibility());

        // A hand-made pull-down from y = 10 to 600 with near-zero event times. The loop below
        // waits for the refresh to show the loading view, and settle waits for it to go.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 600, 0));
        for (int i = 0; i < 200 && result.findViewById(R.id.loading).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        settle(result.findViewById(R.id.loading));
        // The refresh reloads the shown day, which stays today, with the same trains.
        assertEquals(today, text(screen, R.id.tv_search_result_header));
        assertEquals("G79;T15;", rows(list, R.id.tv_search_resultlist_trainNo));
    }

    @Test
    public void filterAndSort() throws Exception {
        SearchResult result = results("Beijing", "Guangzhou", 10).get();
        View list = result.findViewById(R.id.lv_search_result);
        // Opens the filter panel; ws_search_result is clicked in it before Done.
        result.findViewById(R.id.rl_search_result_filter).performClick();
        result.findViewById(R.id.ws_search_result).performClick();
        filter(result, R.id.bt_search_result_done);
        assertEquals("G79;", rows(list, R.id.tv_search_resultlist_trainNo));
        assertEquals("Results: 1", text(result.getWindow().getDecorView(), R.id.tv_result));
        // Each Done starts from the whole answer: no G/D train leaves 12-18, G79 leaves 06-12.
        result.findViewById(R.id.cb_search_result_1218).performClick();
        filter(result, R.id.bt_search_result_done);
        assertEquals("", rows(list, R.id.tv_search_resultlist_trainNo));
        result.findViewById(R.id.cb_search_result_1218).performClick();
        result.findViewById(R.id.cb_search_result_0612).performClick();
        filter(result, R.id.bt_search_result_done);
        assertEquals("G79;", rows(list, R.id.tv_search_resultlist_trainNo));
        // Clear, then Done, removes every filter and shows both trains again.
        filter(result, R.id.bt_search_result_clear);
        filter(result, R.id.bt_search_result_done);
        assertEquals("G79;T15;", rows(list, R.id.tv_search_resultlist_trainNo));
        // With 12-18 alone, only T15, leaving at 16:41, remains.
        result.findViewById(R.id.cb_search_result_1218).performClick();
        filter(result, R.id.bt_search_result_done);
        assertEquals("T15;", rows(list, R.id.tv_search_resultlist_trainNo));
        filter(result, R.id.bt_search_result_clear);
        filter(result, R.id.bt_search_result_done);

        // Arrival order puts T15, arriving 12:33 the next day, before G79 arriving 18:03.
        sort(result, R.id.tv_search_result_arrivalTime);
        assertEquals("T15;G79;", rows(list, R.id.tv_search_resultlist_trainNo));
        sort(result, R.id.tv_search_result_departureTime);
        assertEquals("G79;T15;", rows(list, R.id.tv_search_resultlist_trainNo));
        // Switching to arrival order first means the travel-time sort below has to move G79 back
        // in front.
        sort(result, R.id.tv_search_result_arrivalTime);
        // 483 minutes before 1192: numbers, not text.
        sort(result, R.id.tv_search_result_travelTime);
        assertEquals("G79;T15;", rows(list, R.id.tv_search_resultlist_trainNo));
    }

    @Test
    public void bookingASeatFillsTheCartAndOpensTheForm() throws Exception {
        // The controller is kept so the screen can be paused and resumed before the second
        // booking.
        ActivityController<SearchResult> controller = results("Beijing", "Guangzhou", 10);
        SearchResult result = controller.get();
        // Books G79's first seat type. The cart gets one entry, and SearchBookingForm starts with
        // requestCode 0.
        book(result, 0, 0);
        Intent form = next(SearchBookingForm.class);
        assertEquals(0, form.getIntExtra("requestCode", -1));
        JSONObject entry = new JSONArray((String) SPHelp.get(context, "shoppingCart", "")).getJSONObject(0);
        assertEquals("G79 Beijing West Guangzhou South Second Class 1080 10:00 " + text(result.getWindow().getDecorView(), R.id.tv_search_result_header),
                entry.getString("trainNo") + " " + entry.getString("departureStation") + " " + entry.getString("arrivalStation")
                + " " + entry.getString("typeName") + " " + entry.getString("priceCNY") + " " + entry.getString("DepTime")
                + " " + entry.getString("departureDate"));
        assertEquals("Second Class", entry.getString("name"));

        // After a pause and resume, booking another seat type of the same train on the same day
        // counts as the same trip. A dialog is shown and the cart keeps one entry.
        controller.pause().resume();
        book(result, 0, 1);
        assertEquals("You have A same trip in your shopping cart.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, new JSONArray((String) SPHelp.get(context, "shoppingCart", "")).length());
        // The dialog's button still opens the booking form.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_search_traindetailalertdialog).performClick();
        assertEquals(SearchBookingForm.class.getName(), next(SearchBookingForm.class).getComponent().getClassName());
        // The row still lists its seats when collapsed and expanded again.
        row(result, 0).findViewById(R.id.ll_search_resultlist).performClick();
        // book reopens the collapsed row, and the First Class seat is still refused as the same
        // trip.
        book(result, 0, 1);
        assertEquals(1, new JSONArray((String) SPHelp.get(context, "shoppingCart", "")).length());
    }

    @Test
    public void bookingRefusesHongKongTooSoonSoldOutAndTooEarly() throws Exception {
        // Hong Kong one day ahead breaks that route's six-day rule.
        SearchResult hk = results("Beijing", "Hong Kong", 1).get();
        book(hk, 0, 0);
        assertEquals("Please book your tickets at least 6 days in advance.", ShadowToast.getTextOfLatestToast());

        SearchResult result = results("Beijing", "Guangzhou", 1).get();
        // Waits, with sleeps only, up to 200 rounds of 20 ms for the screen's orderDateTime field
        // to be set off the main thread before booking.
        for (int i = 0; i < 200 && ReflectionHelpers.getField(result, "orderDateTime") == null; i++) {
            Thread.sleep(20);
        }
        ShadowToast.reset();
        // Seat 2, the Business Class type with 1 left, shows no toast.
        book(result, 0, 2);
        assertEquals(0, ShadowToast.shownToastCount());
        // The first seat type one day ahead breaks the two-day rule.
        book(result, 0, 0);
        assertEquals("Please book your tickets at least 2 days in advance.", ShadowToast.getTextOfLatestToast());
        assertEquals("", SPHelp.get(context, "shoppingCart", ""));
        // Neither tap stored anything or started a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void longPressOpensTrainDetailWithPricesStopsAndBooking() throws Exception {
        SearchResult result = results("Beijing", "Guangzhou", 10).get();
        // A long press opens SearchTrainDetail with the train's JSON and the shown date.
        row(result, 0).findViewById(R.id.ll_search_resultlist).performLongClick();
        Intent intent = next(SearchTrainDetail.class);
        assertEquals("G79", new JSONObject(intent.getStringExtra("trainInfo")).getString("TrainNo"));
        assertEquals(text(result.getWindow().getDecorView(), R.id.tv_search_result_header), intent.getStringExtra("departureDate"));

        SearchTrainDetail detail = Robolectric.buildActivity(SearchTrainDetail.class, intent).setup().get();
        View screen = detail.getWindow().getDecorView();
        assertEquals("G79", text(screen, R.id.tv_title_content));
        // "2 STOPS" is the count the screen shows, while the stop list below holds six rows
        // including both ends.
        assertEquals("2 STOPS", text(screen, R.id.tv_search_traindetail_stopCount));
        View tickets = detail.findViewById(R.id.lv_search_traindetail_ticket);
        assertEquals("Second Class;First Class;Business Class;", rows(tickets, R.id.tv_search_traindetaillistseat_seat));
        assertEquals("CNY1080/USD153;CNY1724/USD243;CNY3401/USD480;", rows(tickets, R.id.tv_search_traindetaillistseat_price));
        // A row view handed back for another position shows that position's ticket type.
        View recycled = ((ListView) tickets).getAdapter().getView(2, ((ViewGroup) tickets).getChildAt(0), new FrameLayout(detail));
        assertEquals("Business Class", text(recycled, R.id.tv_search_traindetaillistseat_seat));
        // Bound back to its own position, as the list shows it.
        ((ListView) tickets).getAdapter().getView(0, recycled, new FrameLayout(detail));
        // Tapping this row loads the stop list; settle waits for its progress bar to go.
        detail.findViewById(R.id.rl_search_traindetail).performClick();
        settle(detail.findViewById(R.id.pb_search_traindetail));
        View stops = detail.findViewById(R.id.lv_search_traindetail_station);
        assertEquals("Beijing West;Wuhan;Changsha South;Guangzhou South;Shenzhen North;Hong Kong West Kowloon;",
                rows(stops, R.id.tv_search_traindetailliststation_station));

        // Every request now fails, so the six stops and their times that the new screen shows
        // after one idle come from what the earlier load stored. "--" marks the first stop's
        // missing arrival and the last stop's missing departure.
        BackendHost.unreachable();
        SearchTrainDetail again = Robolectric.buildActivity(SearchTrainDetail.class, intent).setup().get();
        again.findViewById(R.id.rl_search_traindetail).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("--/10:00;14:20/14:23;15:49/15:52;18:03/18:08;18:36/18:39;18:58/--;",
                rows(again.findViewById(R.id.lv_search_traindetail_station), R.id.tv_search_traindetailliststation_time));

        ((ViewGroup) tickets).getChildAt(0).findViewById(R.id.bt_search_traindetaillistseat).performClick();
        assertEquals(0, next(SearchBookingForm.class).getIntExtra("requestCode", -1));
        JSONObject entry = new JSONArray((String) SPHelp.get(context, "shoppingCart", "")).getJSONObject(0);
        assertEquals("G79 Second Class 1080 Second Class 10:00", entry.getString("trainNo") + " " + entry.getString("typeName")
                + " " + entry.getString("priceCNY") + " " + entry.getString("name") + " " + entry.getString("DepTime"));
    }

    @Test
    public void sameTripFromResultsAndDetailIsInTheCartOnce() throws Exception {
        ActivityController<SearchResult> controller = results("Beijing", "Guangzhou", 10);
        SearchResult result = controller.get();
        row(result, 0).findViewById(R.id.ll_search_resultlist).performLongClick();
        Intent intent = next(SearchTrainDetail.class);
        // Books the trip in the results screen first, then tries the same seat type from the
        // detail screen, which is refused with the dialog.
        book(result, 0, 0);
        next(SearchBookingForm.class);
        bookType(Robolectric.buildActivity(SearchTrainDetail.class, intent).setup().get());
        assertEquals("You have A same trip in your shopping cart.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, new JSONArray((String) SPHelp.get(context, "shoppingCart", "")).length());

        // With the cart and dialogs cleared, the order is reversed: the detail books first, then
        // the results screen is refused after a pause and resume.
        SPHelp.remove(context, "shoppingCart");
        ShadowAlertDialog.reset();
        bookType(Robolectric.buildActivity(SearchTrainDetail.class, intent).setup().get());
        next(SearchBookingForm.class);
        controller.pause().resume();
        book(result, 0, 0);
        assertEquals("You have A same trip in your shopping cart.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, new JSONArray((String) SPHelp.get(context, "shoppingCart", "")).length());
    }

    @Test
    public void trainDetailWithoutExtrasOrWithBadStoredStopsShowsNoStops() throws Exception {
        // Without extras the detail lists no stops. A stored entry for G79 whose stop string is
        // empty also gives no stops after the tap.
        SearchTrainDetail bare = Robolectric.buildActivity(SearchTrainDetail.class).setup().get();
        assertEquals(0, ((ListView) bare.findViewById(R.id.lv_search_traindetail_station)).getCount());
        SPHelp.set(context, "trainStations", "[{\"trainNo\":\"G79\",\"trainStations\":\"\"}]");
        SearchTrainDetail detail = Robolectric.buildActivity(SearchTrainDetail.class,
                new Intent().putExtra("trainInfo", "{\"TrainNo\":\"G79\"}").putExtra("priceInfo", "{}")).setup().get();
        detail.findViewById(R.id.rl_search_traindetail).performClick();
        assertEquals(0, ((ListView) detail.findViewById(R.id.lv_search_traindetail_station)).getCount());
    }

    /** Books the first ticket type of a train detail. */
    private void bookType(SearchTrainDetail detail) {
        ((ViewGroup) detail.findViewById(R.id.lv_search_traindetail_ticket)).getChildAt(0)
                .findViewById(R.id.bt_search_traindetaillistseat).performClick();
    }

    @Test
    public void specialTrainIsNotBooked() throws Exception {
        // For this route, the results screen's book tap starts nothing. The detail screen's book
        // button shows the special-train toast, and the cart stays empty.
        SearchResult result = results("Guangzhou", "Guilin", 10).get();
        book(result, 0, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        row(result, 0).findViewById(R.id.ll_search_resultlist).performLongClick();
        SearchTrainDetail detail = Robolectric.buildActivity(SearchTrainDetail.class, next(SearchTrainDetail.class)).setup().get();
        ((ViewGroup) detail.findViewById(R.id.lv_search_traindetail_ticket)).getChildAt(0)
                .findViewById(R.id.bt_search_traindetaillistseat).performClick();
        assertEquals("Sorry, we could not book this special train for you.", ShadowToast.getTextOfLatestToast());
        assertEquals("", SPHelp.get(context, "shoppingCart", ""));
    }

    private JSONObject trip(String from, String to, long time) throws Exception {
        // The fields one stored history entry holds, with searchTime ordering the entries.
        return new JSONObject().put("departureStation", from).put("arrivalStation", to).put("searchTime", time);
    }

    private SearchSelectStation picker(int requestCode) {
        // The request code sets which station the picker is for: 10 for departure, 20 for arrival.
        return Robolectric.buildActivity(SearchSelectStation.class, new Intent().putExtra("requestCode", requestCode)).setup().get();
    }

    private View tab(MainUi main) {
        // The search tab is the fragment tagged "search"; its root view holds every search field.
        return main.getSupportFragmentManager().findFragmentByTag("search").getView();
    }

    /** A station coming back from the picker the search tab opens. */
    private void pick(MainUi main, int field, String station) {
        tab(main).findViewById(field).performClick();
        // Tapping a field starts the picker. The result code is copied from the request's
        // requestCode extra (0 if absent), which is how main tells the departure answer from the
        // arrival answer.
        Intent request = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(request, request.getIntExtra("requestCode", 0), new Intent().putExtra("station", station));
    }

    /** Picks stations (null: keep) and a date some days ahead, then searches. */
    private Intent search(MainUi main, String from, String to, int daysAhead) throws Exception {
        // A null departure keeps both stations; the arrival is only picked together with a
        // departure.
        if (from != null) {
            pick(main, R.id.tv_search_index_departureStation, from);
            pick(main, R.id.tv_search_index_arrivalStation, to);
        }
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        pickDate(main, day);
        tab(main).findViewById(R.id.tv_search).performClick();
        return next(SearchResult.class);
    }

    private void pickDate(MainUi main, Calendar day) {
        tab(main).findViewById(R.id.rl_search_index_departureDate).performClick();
        // The date row opens a DatePickerDialog; the day is set on it, then confirmed with its
        // positive button as a user would.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private ActivityController<SearchResult> results(String from, String to, int daysAhead) throws Exception {
        // Each call builds its own MainUi, searches from it, and sets up SearchResult with the
        // intent that search produced.
        Intent intent = search(Robolectric.buildActivity(MainUi.class).setup().get(), from, to, daysAhead);
        return Robolectric.buildActivity(SearchResult.class, intent).setup();
    }

    /** Waits for the next started activity of that class. */
    private Intent next(Class<? extends Activity> type) throws Exception {
        // Polls up to 200 rounds. Intents for other classes are taken and dropped with no pause;
        // when nothing was started, it sleeps 20 ms. The failure message includes the latest
        // toast, which usually shows why no screen opened.
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
            Thread.sleep(intent == null ? 20 : 0);
        }
        throw new AssertionError("No " + type.getSimpleName() + " started " + ShadowToast.getTextOfLatestToast());
    }

    /** Waits until a progress view has gone. */
    private void settle(View progress) throws Exception {
        // Waits up to 200 rounds of 20 ms while the progress view is visible. The final idle runs
        // what was posted as it hid.
        for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
    }

    private void filter(SearchResult result, int button) {
        result.findViewById(R.id.rl_search_result_filter).performClick();
        result.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void sort(SearchResult result, int order) {
        result.findViewById(R.id.rl_search_result_sortby).performClick();
        result.findViewById(order).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Expands a result row and taps the book button of one of its seats. */
    private void book(SearchResult result, int train, int seat) {
        // Tapping the header toggles the detail part, so the row is only tapped when collapsed;
        // otherwise a second call would hide the seats.
        if (row(result, train).findViewById(R.id.ll_search_resultlist_detail).getVisibility() != View.VISIBLE) {
            row(result, train).findViewById(R.id.ll_search_resultlist).performClick();
            shadowOf(getMainLooper()).idle();
        }
        RecyclerView seats = (RecyclerView) row(result, train).findViewById(R.id.rv_search_resultlist);
        seats.getChildAt(seat).findViewById(R.id.tv_search_resultlistlist_book).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private View row(SearchResult result, int train) {
        ListView list = (ListView) result.findViewById(R.id.lv_search_result);
        // The child index skips header views and the rows scrolled off the top. With one header
        // and the list at the top, train 0 is child 1.
        return list.getChildAt(list.getHeaderViewsCount() + train - list.getFirstVisiblePosition());
    }

    /** The texts of a view id in the rows a list shows, each followed by ";". */
    private String rows(View list, int id) {
        // Children without that id, such as headers, add nothing, so an empty list gives "" and
        // two trains give for example "G79;T15;".
        String rows = "";
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            View view = ((ViewGroup) list).getChildAt(i).findViewById(id);
            rows += view == null ? "" : ((TextView) view).getText() + ";";
        }
        return rows;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
