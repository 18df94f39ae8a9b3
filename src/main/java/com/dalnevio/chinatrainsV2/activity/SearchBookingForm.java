/*
 * Lets the user review the cart, fill in the booking, post it to the booking service and then open
 * the result screen. onCreate filters the stored cart, loads the saved travelers and starts the
 * fee request. loadFees fills the fees field, which both the total label and each cart row read,
 * so they show placeholders until the answer comes. Travelers, ticket collection and seats come
 * back through onActivityResult, and the contact is reread from preferences on every resume.
 * submit checks each required part and builds a JSON booking; postBooking wraps it in a SOAP
 * envelope, and BookingTask posts it and reads the tracking number from the reply.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.MyToast;
import com.dalnevio.chinatrainsV2.utils.SPHelp;
import com.dalnevio.chinatrainsV2.utils.Tools;
import com.dalnevio.chinatrainsV2.utils.Urls;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Booking form: the shopping cart with its total price, the travelers, contact, ticket collection,
 * seats and terms of the booking, submitted (unpaid) to the booking service.
 */
public class SearchBookingForm extends Activity implements View.OnClickListener {
    /**
     * Request codes for the screens started for a result; onActivityResult tells their answers
     * apart by these values.
     */
    private static final int REQUEST_TRAVELER = 1;
    private static final int REQUEST_TICKET_COLLECTION = 3;
    private static final int REQUEST_SEAT = 4;

    /**
     * Holds which screen opened this form; a value of 1 makes Add Trip open the search tab before
     * closing, see onClick.
     */
    private int requestCode;
    /**
     * Holds the cart after the expiry filter in onCreate. The adapter, the seat row, the total and
     * the submitted booking all read this one array, and removing a row writes it back to the
     * shoppingCart preference.
     */
    private JSONArray jsonArrayShoppingCart;
    /**
     * Holds the selected travelers. They come first from Tools.LoadSelectedTravelers and are then
     * replaced whole by each answer from the traveler screen.
     */
    private JSONArray jsonArrayTraveler;
    /**
     * Holds the collection screen's answer, null until one returns; submit refuses to go on while
     * it is null, and its isDelivery flag picks the fee request in loadFees.
     */
    private JSONObject ticketCollection;
    /** The caculate answer; null until it arrives. */
    private JSONObject fees;

    private TicketAdapter mTicketAdapter;
    private TextView tv_search_bookingform_traveler;
    private TextView tv_search_bookingform_contact;
    private TextView tv_search_bookingform_ticketCollection;
    private TextView tv_search_bookingform_seat;
    private TextView tv_search_bookingform_totalPrice;
    private LinearLayout ll_search_bookingform_seat;
    /**
     * submit goes ahead only when this box is checked.
     */
    private CheckBox cb_search_bookingform_agree;
    /**
     * This loading view is shown only while BookingTask posts the booking.
     */
    private LinearLayout mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_bookingform);
        // setStatusBarColor needs API 21, so the colour is applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.orange));
        }
        // 0: opened after a trip was added; 1: opened from the account tab's cart row.
        requestCode = getIntent().getIntExtra("requestCode", 0);

        ((TextView) findViewById(R.id.tv_title_content)).setText("Booking Form");
        findViewById(R.id.tv_result).setVisibility(View.GONE);
        ImageButton ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_back.setVisibility(View.VISIBLE);
        ib_back.setOnClickListener(this);
        Button bt_addTrain = (Button) findViewById(R.id.bt_addTrain);
        // The shared title bar button is relabelled here and, like every row, handled by this
        // activity's onClick.
        bt_addTrain.setText("Add Trip");
        bt_addTrain.setOnClickListener(this);

        tv_search_bookingform_traveler = (TextView) findViewById(R.id.tv_search_bookingform_traveler);
        tv_search_bookingform_contact = (TextView) findViewById(R.id.tv_search_bookingform_contact);
        tv_search_bookingform_ticketCollection = (TextView) findViewById(R.id.tv_search_bookingform_ticketCollection);
        tv_search_bookingform_seat = (TextView) findViewById(R.id.tv_search_bookingform_seat);
        tv_search_bookingform_totalPrice = (TextView) findViewById(R.id.tv_search_bookingform_totalPrice);
        ll_search_bookingform_seat = (LinearLayout) findViewById(R.id.ll_search_bookingform_seat);
        cb_search_bookingform_agree = (CheckBox) findViewById(R.id.cb_search_bookingform_agree);
        mLoading = (LinearLayout) findViewById(R.id.loading);
        findViewById(R.id.ll_search_bookingform_traveler).setOnClickListener(this);
        findViewById(R.id.ll_search_bookingform_contact).setOnClickListener(this);
        findViewById(R.id.ll_search_bookingform_ticketCollection).setOnClickListener(this);
        ll_search_bookingform_seat.setOnClickListener(this);
        findViewById(R.id.tv_search_bookingform_policy).setOnClickListener(this);
        findViewById(R.id.bt_search_bookingform_submit).setOnClickListener(this);

        // Tickets whose departure date has passed, or put in the cart more than a day ago, are
        // dropped from the cart.
        JSONArray cart = Tools.LoadShoppingCart(this);
        jsonArrayShoppingCart = new JSONArray();
        for (int i = 0; i < cart.length(); i++) {
            // A ticket is kept only when its departure date is not expired and the book-time check
            // returns true; all other tickets are left out of the new array.
            if (!Tools.IsExpired(cart.optJSONObject(i).optString("departureDate"))
                    && Tools.IsExpriedShoppingCartBookTime(cart.optJSONObject(i).optLong("bookTime"))) {
                jsonArrayShoppingCart.put(cart.optJSONObject(i));
            }
        }
        // The filtered cart is written back at once, so any screen reading shoppingCart afterwards
        // no longer sees the dropped tickets.
        SPHelp.set(this, "shoppingCart", jsonArrayShoppingCart.toString());
        // The adapter holds no copy of its own: it reads jsonArrayShoppingCart and fees directly,
        // so notifyDataSetChanged is enough after either one changes.
        mTicketAdapter = new TicketAdapter(this, R.layout.search_bookingformlist);
        ((ListView) findViewById(R.id.lv_search_bookingform_ticket)).setAdapter(mTicketAdapter);

        jsonArrayTraveler = Tools.LoadSelectedTravelers(this);
        // showTravelers also refreshes the total, which shows "-" at this point because fees is
        // still null.
        showTravelers();
        showSeats();
        // The fee request is asynchronous, so the fee column and the total fill in only when its
        // answer arrives.
        loadFees();
    }

    /**
     * This runs on every resume, including the first one after onCreate, so coming back from the
     * contact screen shows whatever it saved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The contact is edited on AccountContactInformation, which saves it and returns nothing.
        try {
            // When nothing is saved, the default empty string fails to parse as JSON, and the
            // catch then blanks the label.
            JSONObject contact = new JSONObject((String) SPHelp.get(this, "contactInfo", ""));
            tv_search_bookingform_contact.setText(contact.optString("name") + "\n" + contact.optString("email"));
        } catch (Exception e) {
            tv_search_bookingform_contact.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.bt_addTrain:
                // From the search the trip list is still open below; from the account tab the
                // search tab is opened.
                if (requestCode == 1) {
                    Intent intent = new Intent(this, MainUi.class);
                    intent.putExtra("MainUi", "search");
                    startActivity(intent);
                }
                // The form closes in both cases; with requestCode 0, the user lands back on the
                // screen that opened it.
                finish();
                break;
            case R.id.ll_search_bookingform_traveler:
                startActivityForResult(new Intent(this, AccountTravelerInformation.class), REQUEST_TRAVELER);
                break;
            case R.id.ll_search_bookingform_contact:
                startActivity(new Intent(this, AccountContactInformation.class));
                break;
            case R.id.ll_search_bookingform_ticketCollection:
                // Each ticket's departure and arrival names are joined and searched, so a match at
                // either end sets a flag. For example, a Shenzhen North to Hong Kong West Kowloon
                // ticket sets both flags.
                boolean containsHK = false;
                boolean containsHKWestKowloon = false;
                for (int i = 0; i < jsonArrayShoppingCart.length(); i++) {
                    String stations = jsonArrayShoppingCart.optJSONObject(i).optString("departureStation")
                            + jsonArrayShoppingCart.optJSONObject(i).optString("arrivalStation");
                    containsHK = containsHK || stations.contains("Hong Kong");
                    containsHKWestKowloon = containsHKWestKowloon || stations.contains("West Kowloon");
                }
                Intent collectionIntent = new Intent(this, SearchTicketCollection.class);
                // The fee figures are passed only once caculate has answered; before that, the
                // collection screen gets none of these three extras. deliveryDays falls back to 6
                // when the answer lacks it.
                if (fees != null) {
                    collectionIntent.putExtra("deliveryFeeDisplay", fees.optString("deliveryFeeDisplay"));
                    collectionIntent.putExtra("deliveryDays", fees.optInt("deliveryDays", 6));
                    collectionIntent.putExtra("mailTicketType", fees.optInt("mailTicketType"));
                }
                collectionIntent.putExtra("containsHK", containsHK);
                collectionIntent.putExtra("containsHKWestKowloon", containsHKWestKowloon);
                startActivityForResult(collectionIntent, REQUEST_TICKET_COLLECTION);
                break;
            case R.id.ll_search_bookingform_seat:
                // The seat screen answers with result code 4 and keeps the seats in the
                // selectSeats preference, where showSeats reads them.
                startActivityForResult(new Intent(this, A_Seat.class), REQUEST_SEAT);
                break;
            case R.id.tv_search_bookingform_policy:
                // The same policy activity the other info screens extend is opened here, with the
                // policy page in its url extra.
                Intent policyIntent = new Intent(this, SearchBookingFormPolicy.class);
                policyIntent.putExtra("url", Urls.POLICY);
                startActivity(policyIntent);
                break;
            case R.id.bt_search_bookingform_submit:
                submit();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The traveler and collection screens answer with result code 0, so their extras tell a
        // real answer from a plain back.
        if (data == null) {
            // A back press that returns no Intent leaves the travelers, the collection choice and
            // the seats as they were.
            return;
        }
        try {
            if (requestCode == REQUEST_TRAVELER && data.hasExtra("travelerInfo")) {
                // If the extra is not valid JSON, the constructor throws before the assignment, so
                // the previous travelers and their label stay.
                jsonArrayTraveler = new JSONArray(data.getStringExtra("travelerInfo"));
                showTravelers();
            } else if (requestCode == REQUEST_TICKET_COLLECTION && data.hasExtra("ticketCollection")) {
                // A new collection choice can change isDelivery, so the fees are requested again
                // below and the total follows.
                ticketCollection = new JSONObject(data.getStringExtra("ticketCollection"));
                // The flags are checked in this order: hotel, then personal delivery. An answer
                // with neither flag reads as collecting at the station.
                if (ticketCollection.optBoolean("isDeliverHotel")) {
                    tv_search_bookingform_ticketCollection.setText("Deliver to my China hotel: "
                            + ticketCollection.optString("hotelName") + ", " + ticketCollection.optString("hotelAddress"));
                } else if (ticketCollection.optBoolean("isDeliverPersonal")) {
                    tv_search_bookingform_ticketCollection.setText("Deliver to: "
                            + ticketCollection.optString("receiverName") + ", " + ticketCollection.optString("deliveryAddress"));
                } else {
                    tv_search_bookingform_ticketCollection.setText("Collect tickets by myself at the railway station");
                }
                loadFees();
            } else if (requestCode == REQUEST_SEAT && resultCode == 4) {
                showSeats();
            }
        } catch (Exception e) {
            // Any parse failure only logs, so the fields and labels keep their previous state.
            e.printStackTrace();
        }
    }

    private void showTravelers() {
        String travelers = "";
        for (int i = 0; i < jsonArrayTraveler.length(); i++) {
            JSONObject jo = jsonArrayTraveler.optJSONObject(i);
            // Each line is the surname, a space, the given name, then "(Child)" when travellerType
            // is 1 and "(Adult)" for any other value. Lines after the first are preceded by a
            // newline.
            travelers += (i == 0 ? "" : "\n") + jo.optString("surname") + " " + jo.optString("givenName")
                    + (jo.optInt("travellerType") == 1 ? " (Child)" : " (Adult)");
        }
        tv_search_bookingform_traveler.setText(travelers);
        // The total depends on the number and kind of travelers, so it is recomputed after every
        // change to them.
        showTotalPrice();
    }

    /** The seat row is for G and D trains only; it shows the seats A_Seat saved. */
    private void showSeats() {
        // The row is hidden first and shown if any train number starts with G or D. For example, a
        // cart with K511 and G1 shows it, and a cart with only K511 keeps it hidden.
        ll_search_bookingform_seat.setVisibility(View.GONE);
        for (int i = 0; i < jsonArrayShoppingCart.length(); i++) {
            String trainNo = jsonArrayShoppingCart.optJSONObject(i).optString("trainNo");
            if (trainNo.startsWith("G") || trainNo.startsWith("D")) {
                ll_search_bookingform_seat.setVisibility(View.VISIBLE);
            }
        }
        String seats = "";
        try {
            // When no seats are saved, the empty default fails to parse and the catch leaves the
            // label empty.
            JSONObject jo = new JSONObject((String) SPHelp.get(this, "selectSeats", ""));
            // Each class is added only when its value is non-empty. For example, seats_ydz "1A"
            // and seats_swz "2F" build "First: 1A Business: 2F".
            seats += jo.optString("seats_ydz").equals("") ? "" : "First: " + jo.optString("seats_ydz") + " ";
            seats += jo.optString("seats_edz").equals("") ? "" : "Second: " + jo.optString("seats_edz") + " ";
            seats += jo.optString("seats_swz").equals("") ? "" : "Business: " + jo.optString("seats_swz");
        } catch (Exception e) {
            seats = "";
        }
        // trim removes the trailing space left when the Business part is absent, e.g. "First: 1A "
        // becomes "First: 1A".
        tv_search_bookingform_seat.setText(seats.trim());
    }

    private void showTotalPrice() {
        // Until the fee answer arrives, the total is shown as "-".
        if (fees == null) {
            tv_search_bookingform_totalPrice.setText("-");
            return;
        }
        // Tools.GetTotalPrice builds the label text from the cart, the travelers and every fee
        // figure; optDouble yields NaN for any key the answer lacks.
        tv_search_bookingform_totalPrice.setText(Tools.GetTotalPrice(this, jsonArrayShoppingCart, jsonArrayTraveler,
                fees.optString("rate"), false, fees.optDouble("hkFee"), fees.optDouble("lhasaFee"),
                fees.optDouble("thresholdCNY"), fees.optDouble("modificationFeeHigh"),
                fees.optDouble("modificationFeeLow"), fees.optDouble("hkInsuranceFee"),
                fees.optDouble("insuranceCNY")));
    }

    /** Asks caculate for the fee figures of the current delivery choice. */
    private void loadFees() {
        // isDelivery stays false until a collection answer carries isDelivery true, so the first
        // request asks for the non-delivery figures. The boolean is appended to the URL as "true"
        // or "false".
        boolean isDelivery = ticketCollection != null && ticketCollection.optBoolean("isDelivery");
        OkHttpUtils.get()
                .url(Urls.CACULATE + isDelivery)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // If the body is not JSON, fees keeps its earlier value; the rows and
                            // the total are redrawn either way.
                            fees = new JSONObject(response);
                            // Tools.GetTotalPrice reads the Hong Kong child fares from here.
                            Tools.set(SearchBookingForm.this, "hkChildPrices", fees.optString("hkChildPrices"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Redrawing the rows makes the service-fee column appear, since getView
                        // leaves it empty while fees is null.
                        mTicketAdapter.notifyDataSetChanged();
                        showTotalPrice();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On failure fees is left untouched, so the placeholders stay if no answer
                        // has ever arrived.
                        MyToast.showShort(SearchBookingForm.this, "Network requests failed.");
                    }
                });
    }

    private void submit() {
        String contactInfo = (String) SPHelp.get(this, "contactInfo", "");
        // The checks run in this order, and only the first one that fails is reported.
        if (jsonArrayShoppingCart.length() == 0) {
            MyToast.showShort(this, "Your shopping cart is empty.");
        } else if (jsonArrayTraveler.length() == 0) {
            MyToast.showShort(this, "Please select travelers.");
        } else if (TextUtils.isEmpty(contactInfo)) {
            MyToast.showShort(this, "Please fill in the contact information.");
        } else if (ticketCollection == null) {
            MyToast.showShort(this, "Please select the ticket collection type.");
        } else if (!cb_search_bookingform_agree.isChecked()) {
            MyToast.showShort(this, "Please agree to the terms and conditions.");
        } else {
            try {
                JSONObject booking = new JSONObject();
                booking.put("deviceId", Tools.getDeviceId(this));
                booking.put("tickets", jsonArrayShoppingCart);
                booking.put("travelers", jsonArrayTraveler);
                // contactInfo must parse as JSON; a non-empty value that doesn't parse throws, and
                // the catch below ends the submit with only a log.
                booking.put("contactInfo", new JSONObject(contactInfo));
                booking.put("ticketCollection", ticketCollection);
                // selectSeats goes in as the stored string, not as a parsed object, and it is
                // empty when no seats were chosen.
                booking.put("selectSeats", SPHelp.get(this, "selectSeats", ""));
                // deliveryFee is 0 until the fee answer arrives.
                booking.put("deliveryFee", fees == null ? 0 : fees.optDouble("deliveryFee"));
                // totalPrice is the label text as shown, so it is "-" if the fees never arrived.
                booking.put("totalPrice", tv_search_bookingform_totalPrice.getText().toString());
                postBooking(booking);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Wraps the booking in a SOAP 1.2 TrainBooking envelope and posts it in the background. */
    private void postBooking(JSONObject booking) throws Exception {
        ByteArrayOutputStream get_stream = new ByteArrayOutputStream();
        XmlSerializer serializer = Xml.newSerializer();
        // The envelope is written in UTF-8, and the booking JSON goes in as element text, so the
        // serializer escapes characters such as < and &.
        serializer.setOutput(get_stream, "utf-8");
        serializer.startDocument("utf-8", null);
        serializer.startTag(null, "soap12:Envelope");
        serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        serializer.attribute(null, "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        serializer.attribute(null, "xmlns:soap12", "http://www.w3.org/2003/05/soap-envelope");
        serializer.startTag(null, "soap12:Body");
        serializer.startTag(null, "TrainBooking");
        serializer.attribute(null, "xmlns", "http://tempuri.org/");
        serializer.startTag(null, "BookInfo");
        serializer.text(booking.toString());
        serializer.endTag(null, "BookInfo");
        serializer.endTag(null, "TrainBooking");
        serializer.endTag(null, "soap12:Body");
        serializer.endTag(null, "soap12:Envelope");
        serializer.endDocument();
        get_stream.flush();
        // BookingTask takes the service URL and the envelope as its two parameters, in that order.
        new BookingTask().execute(Urls.BOOKING_RESULT, get_stream.toString());
    }

    /** Posts the envelope while the loading view shows; yields the response body or null. */
    private class BookingTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // The loading view is shown before the request starts, and onPostExecute hides it
            // again whatever the outcome.
            mLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                // param[0] is the URL and param[1] the envelope, in the order postBooking passes
                // them.
                HttpURLConnection conn = (HttpURLConnection) new URL(param[0]).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                // The SOAPAction header names the TrainBooking operation that the envelope's body
                // element calls.
                conn.setRequestProperty("SOAPAction", "http://tempuri.org/TrainBooking");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(param[1].getBytes("UTF-8"));
                os.flush();
                // Only an HTTP 200 reply yields a body; any other code, or any exception, ends in
                // null.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    return Tools.InputStreamToString(inputStream);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            // When str is null, the getBytes call throws, the catch swallows it and trackingNo
            // stays null, so the error screen opens.
            mLoading.setVisibility(View.GONE);
            String trackingNo = null;
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new ByteArrayInputStream(str.getBytes()), "utf-8");
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Every event is scanned. Each TrainBookingResult element's text is parsed as
                    // JSON, and its trackingNo is kept only when isError reads as "false".
                    if (eventType == XmlPullParser.START_TAG && "TrainBookingResult".equals(parser.getName())) {
                        JSONObject result = new JSONObject(parser.nextText());
                        if ("false".equals(result.optString("isError"))) {
                            trackingNo = result.optString("trackingNo");
                        }
                    }
                    eventType = parser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(SearchBookingForm.this, SearchBookingResult.class);
            // A missing or empty tracking number, which includes any reply where isError is not
            // "false", counts as failure. This form is not finished, so it stays under the result
            // screen.
            if (TextUtils.isEmpty(trackingNo)) {
                intent.putExtra("isError", true);
                startActivity(intent);
                return;
            }
            // AccountMyBookings passes the comma-separated numbers on to show.aspx.
            String myBookings = (String) SPHelp.get(SearchBookingForm.this, "myBookings", "");
            // The new number is appended with a comma; e.g. a stored "A1" plus a new "B2" gives
            // "A1,B2", and an empty store gives just "B2".
            SPHelp.set(SearchBookingForm.this, "myBookings", TextUtils.isEmpty(myBookings) ? trackingNo : myBookings + "," + trackingNo);
            // The stored cart is removed only on success; the in-memory array is not cleared, but
            // the activity finishes right after.
            SPHelp.remove(SearchBookingForm.this, "shoppingCart");
            intent.putExtra("trackingNo", trackingNo);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Builds the cart rows by position straight from the outer jsonArrayShoppingCart and fees,
     * which is why getItem and getItemId return placeholders.
     */
    public class TicketAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private int resource;

        public TicketAdapter(Context context, int resource) {
            layoutInflater = LayoutInflater.from(context);
            this.resource = resource;
        }

        @Override
        public int getCount() {
            return jsonArrayShoppingCart.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when there is no recycled view to reuse; a recycled view
                // has every field set again below.
                convertView = layoutInflater.inflate(resource, parent, false);
            }
            // arrivalTime is preferred, with ArrTime as the fallback when it is absent; the
            // service-fee text stays empty until fees has arrived.
            JSONObject jo = jsonArrayShoppingCart.optJSONObject(position);
            ((TextView) convertView.findViewById(R.id.tv_search_bookingformlist_train)).setText(jo.optString("trainNo")
                    + "  " + jo.optString("departureStation") + " - " + jo.optString("arrivalStation"));
            ((TextView) convertView.findViewById(R.id.tv_search_bookingformlist_time)).setText(jo.optString("departureDate")
                    + "  " + jo.optString("DepTime") + " - " + jo.optString("arrivalTime", jo.optString("ArrTime")));
            ((TextView) convertView.findViewById(R.id.tv_search_bookingformlist_seat)).setText(jo.optString("typeName")
                    + "  CNY" + jo.optString("priceCNY"));
            ((TextView) convertView.findViewById(R.id.tv_search_bookingformlist_fee)).setText(fees == null ? ""
                    : "Service fee: " + Tools.FormatFee(jo, fees.optString("rate"), fees.optDouble("hkFee"),
                    fees.optDouble("lhasaFee"), fees.optDouble("thresholdCNY"),
                    fees.optDouble("modificationFeeHigh"), fees.optDouble("modificationFeeLow")));
            // A new listener is set on every bind so that it captures this row's position.
            // Removing an entry shifts the later ones down, and notifyDataSetChanged rebinds them
            // with their new positions.
            convertView.findViewById(R.id.bt_search_bookingformlist_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jsonArrayShoppingCart.remove(position);
                    SPHelp.set(SearchBookingForm.this, "shoppingCart", jsonArrayShoppingCart.toString());
                    notifyDataSetChanged();
                    // The seat row and the total are recomputed, because removing the last G or D
                    // train hides the seat row and the price changes.
                    showSeats();
                    showTotalPrice();
                }
            });
            return convertView;
        }
    }
}
