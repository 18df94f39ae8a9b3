/*
 * Shows one train's detail screen: header fields, a list of ticket types with prices and a booking
 * button, and an on-demand list of stops. onCreate parses the trainInfo and priceInfo JSON extras,
 * copies each price onto the matching ticket type by typeName, and hands the merged array to
 * TicketAdapter. Tapping the stops header reads the stop list from the "trainStations" cache in
 * the "config" preferences or fetches it with GetStations, which stores it and then reloads it
 * through loadHistory. Booking a ticket type checks the lead time with canBook and checks for a
 * duplicate in the cart loaded in onResume. It then writes the trip into the "shoppingCart"
 * preference and opens SearchBookingForm.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.global.MyApplication;
import com.dalnevio.chinatrainsV2.utils.JSONCompator;
import com.dalnevio.chinatrainsV2.utils.MyToast;
import com.dalnevio.chinatrainsV2.utils.SPHelp;
import com.dalnevio.chinatrainsV2.utils.Tools;
import com.dalnevio.chinatrainsV2.utils.UiUtils;
import com.dalnevio.chinatrainsV2.view.MyListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both list adapters are inner classes that read the activity's JSON array fields directly, so
 * replacing an array field and calling notifyDataSetChanged is how their content changes.
 */
public class SearchTrainDetail extends Activity implements View.OnClickListener {

    private TextView tv_search_traindetail_departureDate;
    private TextView tv_search_traindetail_departureTime;
    private TextView tv_search_traindetail_departureStation;
    private TextView tv_search_traindetail_travelTime;
    private TextView tv_search_traindetail_stopCount;
    private TextView tv_search_traindetail_arrivalTime;
    private TextView tv_search_traindetail_arrivalDay;
    private TextView tv_search_traindetail_arrivalStation;
    private MyListView lv_search_traindetail_ticket;
    private ListView lv_search_traindetail_station;
    private RelativeLayout rl_search_traindetail;
    private LinearLayout ll_search_traindetail;
    private ProgressBar pb_search_traindetail;

    /**
     * Parsed intent extras. Both fall back to empty objects when either extra is missing or
     * malformed, so every optString read below yields an empty string instead of throwing.
     */
    private JSONObject jsonObjectTrainInfo;
    private JSONObject jsonObjectPriceInfo;
    /**
     * Ticket types from trainInfo, enriched in onCreate with priceCNY and priceUSD. TicketAdapter
     * shows one row per element, and booking writes trip fields into these same objects.
     */
    private JSONArray jsonArrayTicketTypeTrainInfo;
    private JSONArray jsonArrayTicketTypePriceInfo;
    /**
     * Stop list shown by StationAdapter. It starts empty and is replaced by loadHistory after a
     * cache hit or a finished fetch.
     */
    private JSONArray jsonArrayStations;
    /**
     * Cart snapshot used only for the duplicate check. It is loaded in onResume, so a trip added
     * on this screen is seen only after the activity resumes again.
     */
    private JSONArray jsonArrayShopping;

    private TicketAdapter ticketAdapter;
    private StationAdapter stationAdapter;

    private Calendar calendar;
    /**
     * Shared formatter for the cart date. setShoppingCart sets its time zone before each use.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    private String trainNo;
    private String departureStation;
    private String arrivalStation;
    private String departureTime;
    private String arrivalTime;
    private String travelTime;
    private String travelDays;
    private String departureDate;

    private String priceCNY;
    private String priceUSD;
    /**
     * True when the train's "Disable" field is exactly "1". Such trains can never be booked from
     * this screen.
     */
    private boolean isSpecial;

    /**
     * Whether the stop panel is shown. It is flipped on each tap of the stops header.
     */
    private boolean isOpen;

    /**
     * Days added to the current moment before comparing with the departure date in canBook. With
     * -1 the cutoff is this time yesterday, so a departure dated today, parsed at midnight, is
     * still after it and can be booked.
     */
    private int days = -1;
    /**
     * Lead time for trips touching Hong Kong. The departure must fall strictly after now plus 5
     * days, so with a date parsed at midnight the first bookable day is 6 days ahead, matching the
     * toast text.
     */
    private int days_hongkong = 5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_traindetail);

        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.orange));
        }

        //将Activity增加到Activity集合中
        MyApplication.instance.addActivity(this);

        TextView tv_title_content = ((TextView)findViewById(R.id.tv_title_content));
        ImageButton ib_back = ((ImageButton)findViewById(R.id.ib_back));
        ib_back.setVisibility(View.VISIBLE);
        ib_back.setOnClickListener(this);
        tv_search_traindetail_departureDate = ((TextView)findViewById(R.id.tv_search_traindetail_departureDate));
        tv_search_traindetail_departureTime = ((TextView)findViewById(R.id.tv_search_traindetail_departureTime));
        tv_search_traindetail_departureStation = ((TextView)findViewById(R.id.tv_search_traindetail_departureStation));
        tv_search_traindetail_travelTime = ((TextView)findViewById(R.id.tv_search_traindetail_travelTime));
        tv_search_traindetail_stopCount = ((TextView)findViewById(R.id.tv_search_traindetail_stopCount));
        tv_search_traindetail_arrivalTime = ((TextView)findViewById(R.id.tv_search_traindetail_arrivalTime));
        tv_search_traindetail_arrivalDay = ((TextView)findViewById(R.id.tv_search_traindetail_arrivalDay));
        tv_search_traindetail_arrivalStation = ((TextView)findViewById(R.id.tv_search_traindetail_arrivalStation));
        lv_search_traindetail_ticket = ((MyListView)findViewById(R.id.lv_search_traindetail_ticket));
        lv_search_traindetail_station = ((ListView)findViewById(R.id.lv_search_traindetail_station));
        rl_search_traindetail = ((RelativeLayout)findViewById(R.id.rl_search_traindetail));
        ll_search_traindetail = ((LinearLayout)findViewById(R.id.ll_search_traindetail));
        pb_search_traindetail = ((ProgressBar)findViewById(R.id.pb_search_traindetail));

        // All three extras are strings. departureDate is shown as is and later parsed by canBook,
        // so it must use the "MMM. dd, yyyy EEEE" form for the lead-time check to apply.
        String trainInfo = getIntent().getStringExtra("trainInfo");
        String priceInfo = getIntent().getStringExtra("priceInfo");
        departureDate = getIntent().getStringExtra("departureDate");

        // A failure on either extra resets both objects, so a bad priceInfo also discards a good
        // trainInfo.
        try {
            jsonObjectTrainInfo = new JSONObject(trainInfo);
            jsonObjectPriceInfo = new JSONObject(priceInfo);
        }catch (Exception e){
            jsonObjectTrainInfo = new JSONObject();
            jsonObjectPriceInfo = new JSONObject();
        }

        trainNo = jsonObjectTrainInfo.optString("TrainNo");
        departureStation = jsonObjectTrainInfo.optString("FromStop");
        arrivalStation = jsonObjectTrainInfo.optString("ToStop");
        departureTime = jsonObjectTrainInfo.optString("DepTime");
        arrivalTime = jsonObjectTrainInfo.optString("ArrTime");
        // TravelMinite is displayed raw and is also passed to Tools.GetArrivalDate when booking.
        travelTime = jsonObjectTrainInfo.optString("TravelMinite");
        travelDays = jsonObjectTrainInfo.optString("TravelDays");
        String stopCount = jsonObjectPriceInfo.optString("Stops");

        if (jsonObjectTrainInfo.optString("Disable").equals("1")){
            isSpecial = true;
        }else{
            isSpecial = false;
        }

        tv_title_content.setText(trainNo);
        tv_search_traindetail_departureDate.setText(departureDate);
        tv_search_traindetail_departureTime.setText(departureTime);
        tv_search_traindetail_departureStation.setText(departureStation);
        tv_search_traindetail_travelTime.setText(travelTime);
        // Stops comes from priceInfo, not trainInfo. With a missing value the label reads just "
        // STOPS".
        tv_search_traindetail_stopCount.setText(stopCount + " STOPS");
        tv_search_traindetail_arrivalTime.setText(arrivalTime);
        tv_search_traindetail_arrivalDay.setText(travelDays);
        tv_search_traindetail_arrivalStation.setText(arrivalStation);

        // Starts empty so StationAdapter.getCount works before any stops are loaded.
        jsonArrayStations = new JSONArray();
        try {
            // optJSONArray returns null when a key is absent. The length() call then throws, and
            // the catch below leaves both arrays empty, giving a ticket list with no rows.
            jsonArrayTicketTypeTrainInfo = jsonObjectTrainInfo.optJSONArray("TicketTypes");
            jsonArrayTicketTypePriceInfo = jsonObjectPriceInfo.optJSONArray("TicketTypes");
            for (int i = 0; i < jsonArrayTicketTypeTrainInfo.length(); i++) {
                JSONObject jsonObjectTemp = jsonArrayTicketTypeTrainInfo.optJSONObject(i);
                // For each ticket type the whole price array is scanned. If several price entries
                // share the typeName, the last one wins; with none, the row has no price keys and
                // shows empty strings.
                for (int j = 0; j < jsonArrayTicketTypePriceInfo.length(); j++) {
                    JSONObject jsonObject = jsonArrayTicketTypePriceInfo.optJSONObject(j);
                    if (jsonObjectTemp.optString("typeName").equals(jsonObject.optString("typeName"))) {
                        priceCNY = jsonObject.optString("priceCNY");
                        priceUSD = jsonObject.optString("priceUSD");
                        jsonObjectTemp.put("priceCNY", priceCNY);
                        jsonObjectTemp.put("priceUSD", priceUSD);
                    }
                }
                // Writes the same object back at its index. optJSONObject returned the stored
                // object, so the puts above already changed it in place.
                jsonArrayTicketTypeTrainInfo.put(i, jsonObjectTemp);
            }
        }catch (Exception e){
            jsonArrayTicketTypeTrainInfo = new JSONArray();
            jsonArrayTicketTypePriceInfo = new JSONArray();
            System.out.println("SearchTrainDetail init jsonarray error");
        }

        ticketAdapter = new TicketAdapter(SearchTrainDetail.this,R.layout.search_traindetaillistseat);

        // The note footer appears only for trips between Beijing or Shanghai and Hong Kong, in
        // either direction, matched by substring in the station names.
        if (((departureStation.contains("Beijing") || departureStation.contains("Shanghai")) && arrivalStation.contains("Hong Kong"))
                || ((arrivalStation.contains("Beijing") || arrivalStation.contains("Shanghai")) && departureStation.contains("Hong Kong"))){
            TextView noteView = new TextView(this);
            // The footer is added before setAdapter below, which older platform releases require
            // for header and footer views.
            lv_search_traindetail_ticket.addFooterView(noteView);
            SpannableStringBuilder noteSS = new SpannableStringBuilder(UiUtils.getString(R.string.search_traindetail_note));
            // Only the first five characters of the note string are coloured orange. The string
            // must be at least that long or setSpan throws.
            noteSS.setSpan(new ForegroundColorSpan(UiUtils.getColor(R.color.orange)),0,5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            noteView.setPadding(UiUtils.getDimen(R.dimen.dp_20), UiUtils.getDimen(R.dimen.dp_8),UiUtils.getDimen(R.dimen.dp_16),UiUtils.getDimen(R.dimen.dp_8));
            // Padding and text size come from getDimen as pixel values, hence COMPLEX_UNIT_PX
            // rather than sp.
            noteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getDimen(R.dimen.sp_14));
            noteView.setText(noteSS);
        }

        lv_search_traindetail_ticket.setAdapter(ticketAdapter);

        stationAdapter = new StationAdapter(SearchTrainDetail.this,R.layout.search_traindetailliststation);
        lv_search_traindetail_station.setAdapter(stationAdapter);

        // The header row toggles the stop panel and loads the stops; see onClick.
        rl_search_traindetail.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key stops here; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Removed from the application's activity list before finishing, matching the add in
            // onCreate.
            MyApplication.instance.removeActivity(this);
            this.finish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            // Same teardown as the back key, in the opposite order.
            case R.id.ib_back:
                finish();
                MyApplication.instance.removeActivity(this);
                break;
            case R.id.rl_search_traindetail:
                // A cached train is shown at once from preferences. Otherwise the fetch starts and
                // the panel is made visible, with the list filling in when GetStations finishes.
                if (isCached(trainNo)) {
                    jsonArrayStations = loadHistory(trainNo);
                    stationAdapter.notifyDataSetChanged();
                }else{
                    String url = "http://service.railinfo.example/appTrain/schedule/" + trainNo;
                    new GetStations().execute(url);
                    ll_search_traindetail.setVisibility(View.VISIBLE);
                }
                // The toggle runs after either branch and sets the final visibility. From closed,
                // a tap shows the panel; from open, a tap hides it even if a fetch was just
                // started.
                if (isOpen){
                    ll_search_traindetail.setVisibility(View.GONE);
                    isOpen = false;
                }else{
                    ll_search_traindetail.setVisibility(View.VISIBLE);
                    isOpen = true;
                }
                break;
        }
    }

    /**
     * 判断当前车次站点是否缓存
     * @param trainNo 车次号
     */
    public boolean isCached(String trainNo){
        boolean isCached = false;
        try{
            // The cache is one JSON array string under "trainStations" in the "config"
            // preferences, holding objects with a trainNo and a trainStations string. The whole
            // array is scanned even after a match.
            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
            String trainStations = sp.getString("trainStations","");
            if (!trainStations.equals("")){
                JSONArray jsonArrayTemp = new JSONArray(trainStations);
                for (int i = 0;i<jsonArrayTemp.length();i++){
                    JSONObject jsonObjectTemp = jsonArrayTemp.optJSONObject(i);
                    if (jsonObjectTemp.optString("trainNo").equals(trainNo)){
                        isCached = true;
                    }
                }
            }
        }catch (Exception e){
            // Malformed stored JSON is reported as not cached, so the caller falls back to a
            // network fetch.
            System.out.println("SearchTrainDetail isCached error");
        }

        return isCached;
    }

    /**
     * 保存车次站点到历史
     * @param jsonObjectStation 站点json对象
     */
    public void setHistory(JSONObject jsonObjectStation){
        try{
            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
            // Appends to the stored array without removing an earlier entry for the same train;
            // loadHistory then takes the last match.
            String trainStations = sp.getString("trainStations","");
            JSONArray jsonArray = new JSONArray();
            if (!trainStations.equals("")){
                jsonArray = new JSONArray(trainStations);
            }
            jsonArray.put(jsonObjectStation);
            SharedPreferences.Editor editor = sp.edit();
            // remove followed by putString in one editor replaces the value. commit writes
            // synchronously on the calling thread, here the UI thread from onPostExecute.
            editor.remove("trainStations");
            editor.putString("trainStations",jsonArray.toString());
            editor.commit();
        }catch (Exception e){
            System.out.println("SearchTrainDetail setHistory error");
        }
    }

    /**
     * 加载历史中的车次站点
     * @param trainNo 车次号
     */
    public JSONArray loadHistory(String trainNo){
        JSONArray jsonArrayResponse = null;
        try {
            SharedPreferences sp = this.getSharedPreferences("config", MODE_PRIVATE);
            String trainStations = sp.getString("trainStations","");
            // Returns an empty array when nothing is stored or no entry matches. If several
            // entries match, the last one read wins.
            jsonArrayResponse = new JSONArray();
            if (!trainStations.equals("")){
                JSONArray jsonArrayTemp = new JSONArray(trainStations);
                for (int i = 0 ;i<jsonArrayTemp.length();i++){
                    JSONObject jsonObjectTemp = jsonArrayTemp.optJSONObject(i);
                    if (jsonObjectTemp.optString("trainNo").equals(trainNo)){
                        // The stop list is stored as a string inside each entry, so it is parsed a
                        // second time here. A malformed string sends control to the catch and an
                        // empty array.
                        jsonArrayResponse = new JSONArray(jsonObjectTemp.optString("trainStations"));
                    }
                }
            }

        }catch (Exception e){
            System.out.println("SearchTrainDetail loadHistory error");
            return new JSONArray();
        }

        return jsonArrayResponse;
    }

    /**
     * 获取车次站点
     */
    public class GetStations extends AsyncTask<String,Void,String>{
        @Override
        protected void onPreExecute() {
            pb_search_traindetail.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection httpURLConnection = null;
            String result = null;
            try {
                // params[0] is the schedule URL built in onClick from trainNo.
                URL url = new URL(params[0]);
                httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("GET");

                int code = httpURLConnection.getResponseCode();
                // Both 200 and 301 are read as a body. Any other status leaves result null, as do
                // connection or read errors in the catch.
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_MOVED_PERM){
                    InputStream is = httpURLConnection.getInputStream();
                    result = Tools.InputStreamToString(is);
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("SearchTrainDetail GetStations doInBackground error");
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress bar is hidden first, so it goes away even when parsing fails.
            pb_search_traindetail.setVisibility(View.GONE);
            try {
                // A null or non-JSON result throws here and ends in the toast below.
                JSONObject jsonObjectTemp = new JSONObject(result);

                // Only Code "1" is cached. trainDetails is stored as a string and parsed again by
                // loadHistory.
                if (jsonObjectTemp.optString("Code").equals("1")){
                    JSONObject jsonObjectStation = new JSONObject();
                    jsonObjectStation.put("trainNo",trainNo);
                    jsonObjectStation.put("trainStations",jsonObjectTemp.optString("trainDetails"));
                    setHistory(jsonObjectStation);
                }

                // Reloading from preferences rather than from the response means that any other
                // Code shows whatever is already cached for this train, which may be nothing.
                jsonArrayStations = loadHistory(trainNo);
                stationAdapter.notifyDataSetChanged();
            }catch (Exception e){
                System.out.println("SearchTrainDetail GetStations onPostExecute error");
                MyToast.showShort(SearchTrainDetail.this, "Network requests failed.");
            }
            super.onPostExecute(result);
        }
    }

    /**
     * The row count follows jsonArrayTicketTypeTrainInfo, and getItem and getItemId return null
     * and 0, so row data is always read by position from that array.
     */
    public class TicketAdapter extends BaseAdapter{
        private LayoutInflater layoutInflater;
        private int resource;
        public TicketAdapter(Context context,int resource){
            this.layoutInflater = LayoutInflater.from(context);
            this.resource = resource;
        }
        /**
         * One holder field is shared by all getView calls. It only ever refers to the row being
         * bound in the current call.
         */
        ViewHolderTicket viewHolderTicket = null;
        @Override
        public int getCount() {
            return jsonArrayTicketTypeTrainInfo.length();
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
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // New views get a holder stored in the tag, and recycled ones reuse theirs, so
            // findViewById runs once per row view.
            if(convertView == null){
                viewHolderTicket = new ViewHolderTicket();
                convertView = layoutInflater.inflate(resource,parent,false);
                viewHolderTicket.tv_search_traindetaillistseat_seat = (TextView) convertView.findViewById(R.id.tv_search_traindetaillistseat_seat);
                viewHolderTicket.tv_search_traindetaillistseat_price = (TextView) convertView.findViewById(R.id.tv_search_traindetaillistseat_price);
                viewHolderTicket.tv_search_traindetaillistseat_ticket = (TextView) convertView.findViewById(R.id.tv_search_traindetaillistseat_ticket);
                viewHolderTicket.bt_search_traindetaillistseat = (Button) convertView.findViewById(R.id.bt_search_traindetaillistseat);
                convertView.setTag(viewHolderTicket);
            }else{
                viewHolderTicket = (ViewHolderTicket)convertView.getTag();
            }

            try {
                // Every call binds the row, so a recycled view gets its new ticket type's text,
                // background and click listener.
                if (jsonArrayTicketTypeTrainInfo.optJSONObject(position) != null){
                    final JSONObject jsonObject = jsonArrayTicketTypeTrainInfo.optJSONObject(position);


                    viewHolderTicket.tv_search_traindetaillistseat_seat.setText(jsonObject.optString("typeName"));
                    // Prices missing from priceInfo show as empty, giving "CNY/USD".
                    viewHolderTicket.tv_search_traindetaillistseat_price.setText("CNY" + jsonObject.optString("priceCNY") + "/USD" + jsonObject.optString("priceUSD"));
                    // yp is shown as is and compared with "0" as a string for the sold-out case.
                    viewHolderTicket.tv_search_traindetaillistseat_ticket.setText(jsonObject.optString("yp"));

                    // The button is greyed when no seats are left, the train is special, or the
                    // date is too close, and orange otherwise.
                    if (jsonObject.optString("yp").equals("0") || isSpecial || !canBook(departureDate,ExistStation(departureStation,arrivalStation))){
                        viewHolderTicket.bt_search_traindetaillistseat.setBackgroundResource(R.drawable.border_null_background_gray_5);
                    } else {
                        viewHolderTicket.bt_search_traindetaillistseat.setBackgroundResource(R.drawable.border_null_background_orange_5);
                    }
                    // jsonObject is final, so the listener books the ticket type bound at this
                    // position.
                    viewHolderTicket.bt_search_traindetaillistseat.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The branches are checked in order: special trains, then dates too
                            // close with seats, then bookable dates with seats. A row whose yp is
                            // "0" on a non-special train falls through all three, and the tap does
                            // nothing.
                            if (isSpecial ) {
                                Toast.makeText(SearchTrainDetail.this, "Sorry, we could not book this special train for you.", Toast.LENGTH_SHORT).show();
                            }else if(!canBook(departureDate,ExistStation(departureStation,arrivalStation)) && !jsonObject.optString("yp").equals("0")){
                                // The day count in the message comes from the same Hong Kong test
                                // that picks the lead time in canBook.
                                Toast.makeText(SearchTrainDetail.this, "Please book your tickets at least " + (ExistStation(departureStation,arrivalStation)?"6":"2") + " days in advance.", Toast.LENGTH_SHORT).show();
                            }else if (canBook(departureDate,ExistStation(departureStation,arrivalStation)) && !jsonObject.optString("yp").equals("0")){
                                try {
                                    // These puts change the ticket-type object held in
                                    // jsonArrayTicketTypeTrainInfo, so the fields stay on it for
                                    // later taps. The lowercase keys feed the duplicate check and
                                    // cart sorting, and the capitalised keys repeat the trip under
                                    // the names trainInfo uses; TravelTime becomes 0 when
                                    // trainInfo lacks it.
                                    jsonObject.put("bookTime", System.currentTimeMillis());
                                    jsonObject.put("trainNo",trainNo);
                                    jsonObject.put("departureDate",departureDate);
                                    jsonObject.put("departureStation",departureStation);
                                    jsonObject.put("arrivalStation",arrivalStation);
                                    jsonObject.put("departureTime",departureTime);
                                    jsonObject.put("arrivalTime",arrivalTime);
                                    jsonObject.put("travelTime",travelTime);
                                    // arrivalDate is computed from the departure date, departure
                                    // time and travel minutes, and it takes part in the duplicate
                                    // check.
                                    jsonObject.put("arrivalDate", Tools.GetArrivalDate(departureDate,departureTime,travelTime));
                                    jsonObject.put("name", jsonObject.optString("typeName")).put("DepTime", departureTime)
                                            .put("TrainNo", trainNo).put("FromStop", departureStation).put("ToStop", arrivalStation)
                                            .put("ArrTime", arrivalTime).put("TravelTime", jsonObjectTrainInfo.optInt("TravelTime"));

                                    // A matching trip already in the cart is not added again, but
                                    // the dialog's button still opens the booking form.
                                    if (isInShoppingCart(jsonObject)) {
                                        View dialogView = LayoutInflater.from(SearchTrainDetail.this).inflate(R.layout.search_traindetailalertdialog, parent, false);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SearchTrainDetail.this);
                                        builder.setMessage("You have A same trip in your shopping cart.");
                                        builder.setView(dialogView);

                                        // builder.show creates and shows the dialog in one call.
                                        // The returned dialog is kept so the button can dismiss
                                        // it.
                                        final AlertDialog alertDialog = builder.show();

                                        Button button = (Button)dialogView.findViewById(R.id.bt_search_traindetailalertdialog);
                                        button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alertDialog.dismiss();
                                                Intent intent = new Intent(SearchTrainDetail.this, SearchBookingForm.class);
                                                intent.putExtra("requestCode", 0);
                                                startActivity(intent);
                                            }
                                        });
                                    }else{
                                        // Because commit is synchronous, the cart is written
                                        // before SearchBookingForm starts.
                                        setShoppingCart(jsonObject);

                                        Intent intent = new Intent(SearchTrainDetail.this, SearchBookingForm.class);
                                        intent.putExtra("requestCode", 0);
                                        startActivity(intent);
                                    }
                                }catch (Exception e){
                                    System.out.println("SearchTrainDetail setOnClickListener error");
                                }
                            }
                        }
                    });
                }
            }catch (Exception e){
                // Any exception while binding leaves the row as inflated or as it was last bound.
                System.out.println("SearchTrainDetail TicketAdapter set ViewHolder error");
            }
            return convertView;
        }
    }

    /**
     * Caches a ticket row's views so a recycled row skips findViewById.
     */
    public class ViewHolderTicket{
        public TextView tv_search_traindetaillistseat_seat;
        public TextView tv_search_traindetaillistseat_price;
        public TextView tv_search_traindetaillistseat_ticket;
        public Button bt_search_traindetaillistseat;
    }

    /**
     * Reads jsonArrayStations directly. onClick and onPostExecute replace that field, so
     * notifyDataSetChanged alone is enough for the list to pick up the new array.
     */
    public class StationAdapter extends BaseAdapter{
        private LayoutInflater layoutInflater;
        private int resource;
        public StationAdapter(Context context, int resource){
            this.layoutInflater = LayoutInflater.from(context);
            this.resource = resource;
        }
        ViewHolderStation viewHolderStation = null;
        @Override
        public int getCount() {
            return jsonArrayStations.length();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                viewHolderStation = new ViewHolderStation();
                convertView = layoutInflater.inflate(resource,parent,false);
                viewHolderStation.tv_search_traindetailliststation_id = (TextView) convertView.findViewById(R.id.tv_search_traindetailliststation_id);
                viewHolderStation.tv_search_traindetailliststation_station = (TextView) convertView.findViewById(R.id.tv_search_traindetailliststation_station);
                viewHolderStation.tv_search_traindetailliststation_time = (TextView) convertView.findViewById(R.id.tv_search_traindetailliststation_time);
                viewHolderStation.tv_search_traindetailliststation_distance = (TextView) convertView.findViewById(R.id.tv_search_traindetailliststation_distance);
                convertView.setTag(viewHolderStation);
            }else{
                viewHolderStation = (ViewHolderStation)convertView.getTag();
            }

            try{
                JSONObject jsonObject = jsonArrayStations.optJSONObject(position);

                // Stop numbers are 1-based positions, not a field from the data. The + "" turns
                // the int into text, since setText with an int would be taken as a resource id.
                viewHolderStation.tv_search_traindetailliststation_id.setText(position + 1 + "");
                viewHolderStation.tv_search_traindetailliststation_station.setText(jsonObject.optString("station"));
                // The time shows as arrTime/depTime, so a missing field leaves one side empty, for
                // example "/08:00".
                viewHolderStation.tv_search_traindetailliststation_time.setText(jsonObject.optString("arrTime") + "/" + jsonObject.optString("depTime"));
                viewHolderStation.tv_search_traindetailliststation_distance.setText(jsonObject.optString("distance"));
            }catch (Exception e){
                // A null element throws a NullPointerException during binding, and the row then
                // keeps its previous text.
                System.out.println("SearchTrainDetail StationAdapter set ViewHolder error");
            }

            return convertView;
        }
    }

    public class ViewHolderStation{
        public TextView tv_search_traindetailliststation_id;
        public TextView tv_search_traindetailliststation_station;
        public TextView tv_search_traindetailliststation_time;
        public TextView tv_search_traindetailliststation_distance;
    }

    /**
     * 将车次添加到进购物车，并按照出发日期、发车时间排序
     */
    public void setShoppingCart(JSONObject jsonObjectTemp) {

        String shoppingCartDate = "";

        // shoppingCartDate is tomorrow's date in GMT+8. Late in the evening of day D in GMT+8, the
        // stored value is D+1 in yyyy-MM-dd form, whatever the device time zone.
        calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"), Locale.getDefault());
        calendar.add(Calendar.DATE, +1);
        // The shared formatter must use the calendar's zone, or the date would be formatted in the
        // device zone.
        format.setTimeZone(calendar.getTimeZone());
        shoppingCartDate = format.format(calendar.getTime());

        try {
            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
            String shoppingCart = sp.getString("shoppingCart", "");
            JSONArray jsonArray = new JSONArray();
            // An empty or missing cart starts a new array.
            if (!TextUtils.isEmpty(shoppingCart)) {
                jsonArray = new JSONArray(shoppingCart);
            }

            // The new trip is appended before sorting. No duplicate check happens here, so the
            // caller checks isInShoppingCart first.
            jsonArray.put(jsonObjectTemp);

            // The later sort fixes the final order, so departureDate is the primary key and
            // departureTime orders trips on the same day.
            jsonArray = Tools.SortJsonArrayBy(jsonArray, "departureTime", "asc");
            jsonArray = Tools.SortJsonArrayBy(jsonArray, "departureDate", "asc");

            SharedPreferences.Editor editor = sp.edit();
            editor.remove("shoppingCart");
            editor.putString("shoppingCart", jsonArray.toString());
            // The cart and its date are written together in one commit.
            editor.putString("shoppingCartDate", shoppingCartDate);
            editor.commit();
        } catch (Exception e) {
            System.out.println("SearchTrainDetail setShoppingCart error");
        }
    }

    /**
     * 按指定key对jsonarray进行升序或降序排序
     * @param key 需要排序的key
     * @param order asc=按照升序排序，非asc=按照降序排序
     */
    public JSONArray SortJsonArrayBy(JSONArray jsonArray, String key, String order){
        // Copies the objects into a list, sorts them and rebuilds a new array. Collections.sort is
        // stable, so entries that compare equal keep their input order, which lets two passes sort
        // by two keys. The ordering itself comes from JSONCompator with the given key and order.
        JSONArray jsonArrayResponse = new JSONArray();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i=0; i < jsonArray.length(); i++) {
            list.add(jsonArray.optJSONObject(i));
        }
        Collections.sort(list, new JSONCompator(key, order));
        for (int i=0; i < list.size(); i++) {
            jsonArrayResponse.put(list.get(i));
        }
        return jsonArrayResponse;
    }

    /**
     * True when either station name contains "Hong Kong". canBook uses it to pick the longer lead
     * time, and the booking toast uses it to pick its day count.
     */
    public boolean ExistStation(String departureStation,String arrivalStation){
        boolean result = false;
        if (departureStation.indexOf("Hong Kong") >= 0 || arrivalStation.indexOf("Hong Kong") >= 0){
            result = true;
        }
        return result;
    }

    public boolean canBook(String departureDate,Boolean existStation){
        try {
            // The pattern and the default locale must match departureDate exactly. Any text that
            // fails to parse makes canBook return true, so the lead-time rule is skipped.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault());
            // The parsed date is at midnight local time, while the calendar below keeps the
            // current time of day. That is why a strict after() needs one more full day than the
            // days added.
            Date date1 = sdf.parse(departureDate);
            Calendar calendar = Calendar.getInstance();

            if (existStation){
                calendar.add(calendar.DATE, days_hongkong);
            }else{
                calendar.add(calendar.DATE, days);
            }

            // Hong Kong example at 10:00 on day D: the cutoff is D+5 10:00. A departure on D+5
            // parses to D+5 00:00 and is refused, while D+6 00:00 is allowed.
            return date1.after(calendar.getTime());
        }catch (Exception e){
            // Unparseable dates are treated as bookable.
            return true;
        }
    }

    /**
     * Two trips match when trainNo, both stations, both dates, both times and typeName are all
     * equal as strings. optString turns missing keys into empty strings, so a field absent on both
     * sides counts as equal.
     */
    private boolean isInShoppingCart(JSONObject jsonObjectBookingTrain) {
        boolean result = false;
        // jsonArrayShopping is set in onResume, which runs before any row can be tapped.
        for (int i = 0; i < jsonArrayShopping.length(); i++) {
            JSONObject jsonObjectTemp = jsonArrayShopping.optJSONObject(i);

            if (jsonObjectBookingTrain.optString("trainNo").equals(jsonObjectTemp.optString("trainNo"))
                    && jsonObjectBookingTrain.optString("departureStation").equals(jsonObjectTemp.optString("departureStation"))
                    && jsonObjectBookingTrain.optString("arrivalStation").equals(jsonObjectTemp.optString("arrivalStation"))
                    && jsonObjectBookingTrain.optString("departureDate").equals(jsonObjectTemp.optString("departureDate"))
                    && jsonObjectBookingTrain.optString("arrivalDate").equals(jsonObjectTemp.optString("arrivalDate"))
                    && jsonObjectBookingTrain.optString("departureTime").equals(jsonObjectTemp.optString("departureTime"))
                    && jsonObjectBookingTrain.optString("arrivalTime").equals(jsonObjectTemp.optString("arrivalTime"))
                    && jsonObjectBookingTrain.optString("arrivalTime").equals(jsonObjectTemp.optString("arrivalTime"))
                    && jsonObjectBookingTrain.optString("typeName").equals(jsonObjectTemp.optString("typeName"))) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here picks up cart changes made elsewhere when the user returns to this
        // screen.
        jsonArrayShopping = loadShoppingCart();
    }

    private JSONArray loadShoppingCart() {
        JSONArray jsonArrayShopping = new JSONArray();
        try {
            // Reads "shoppingCart" through SPHelp. A parse error is logged and leaves the empty
            // array.
            String shoppingCart = (String)SPHelp.get(this, "shoppingCart", "");
            if (!TextUtils.isEmpty(shoppingCart)) {
                jsonArrayShopping = new JSONArray(shoppingCart);
            }
        } catch (Exception e) {
            Log.e("SearchTrainDetail error", e.getMessage());
        }
        return jsonArrayShopping;
    }
}
