/*
 * Runs the train search screen: the user picks departure and arrival stations in a separate picker
 * activity and a travel date in a date dialog, then searches. A search validates the three values,
 * fetches the timetable over HTTP, decompresses the reply and opens the result screen with it. The
 * query is saved to the search history in preferences only when trains come back. The history is a
 * JSON array under "searchHistory", kept free of duplicate station-and-date triples and sorted
 * newest first. initData also loads an ad banner and retries failed requests. The host activity
 * must be MainUi, whose loading view is shown during a search.
 */
package com.dalnevio.chinatrainsV2.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.activity.MainUi;
import com.dalnevio.chinatrainsV2.activity.SearchResult;
import com.dalnevio.chinatrainsV2.activity.SearchSelectStation;
import com.dalnevio.chinatrainsV2.base.BaseFragment;
import com.dalnevio.chinatrainsV2.utils.MyToast;
import com.dalnevio.chinatrainsV2.utils.SPHelp;
import com.dalnevio.chinatrainsV2.utils.Tools;
import com.dalnevio.chinatrainsV2.utils.UiUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends BaseFragment implements View.OnClickListener {

    private TextView tv_search_index_departureStation;
    private TextView tv_search_index_arrivalStation;
    private TextView tv_search_index_ad;
    private LinearLayout ll_search_index_ad;
    private TextView tv_search_index_departureDate;
    /**
     * Station and date values last read from the views; the search reply passes them on to
     * SearchResult.
     */
    private String departureStation;
    private String arrivalStation;
    private String departureDate;
    private Calendar calendar;
    /**
     * One object reused for every search: onClick overwrites its four keys before validation, and
     * a successful reply stores it as the newest history entry.
     */
    private JSONObject jsonObjectHistory = new JSONObject();
    /**
     * History read from preferences, newest first; setHistory(JSONObject) reloads it before
     * merging.
     */
    private JSONArray jsonArrayAllHistory;
    /**
     * Counts every failed ad request since the fragment was created.
     */
    private int retryCount;
    /**
     * Produces a month abbreviation with a dot, a two-digit day, the year and the full weekday
     * name in the device locale. initView and the date listener share it, and each sets its time
     * zone.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault());

    @Override
    protected View initView() {
        View view = View.inflate(mActivity, R.layout.fragment_search, null);
        tv_search_index_departureStation = (TextView) view.findViewById(R.id.tv_search_index_departureStation);
        tv_search_index_arrivalStation = (TextView) view.findViewById(R.id.tv_search_index_arrivalStation);
        tv_search_index_ad = (TextView) view.findViewById(R.id.tv_search_index_ad);
        ImageView iv_search_index_change = (ImageView) view.findViewById(R.id.iv_search_index_change);
        RelativeLayout rl_search_index_departureDate = (RelativeLayout) view.findViewById(R.id.rl_search_index_departureDate);
        ll_search_index_ad = (LinearLayout) view.findViewById(R.id.ll_search_index_ad);
        tv_search_index_departureDate = (TextView) view.findViewById(R.id.tv_search_index_departureDate);
        TextView tv_search = (TextView) view.findViewById(R.id.tv_search);
        TextView tv_title_content = (TextView) view.findViewById(R.id.tv_title_content);
        tv_title_content.setText(R.string.china_train_booking);

        calendar = Calendar.getInstance();
        // Today's date is formatted in GMT+8, so near midnight it can differ from the device's
        // day. The value is kept in departureDate but not written to the date view, and a search
        // rereads the date from the view.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        departureDate = simpleDateFormat.format(calendar.getTime());

        tv_search_index_departureStation.setOnClickListener(this);
        tv_search_index_arrivalStation.setOnClickListener(this);
        iv_search_index_change.setOnClickListener(this);
        rl_search_index_departureDate.setOnClickListener(this);
        tv_search.setOnClickListener(this);
        return view;
    }

    @Override
    protected void initData() {
        showADV("http://service.trainapp.example/appTrain/getAdInfo");
        // setHistory(JSONObject) reloads the history itself, so this copy is refreshed on every
        // save.
        jsonArrayAllHistory = loadAllHistory();
    }

    @Override
    public void onClick(View v) {
        // Built on every click but used only by the two station cases; the request code 10 or 20
        // is sent both as an extra and as the startActivityForResult code.
        Intent intent = new Intent(mActivity, SearchSelectStation.class);
        switch (v.getId()) {
            case R.id.tv_search_index_departureStation:
                intent.putExtra("requestCode", 10);
                startActivityForResult(intent, 10);
                break;
            case R.id.tv_search_index_arrivalStation:
                intent.putExtra("requestCode", 20);
                startActivityForResult(intent, 20);
                break;
            case R.id.iv_search_index_change:
                // Reads both station views and swaps their texts only when both are filled.
                departureStation = UiUtils.getText(tv_search_index_departureStation);
                arrivalStation = tv_search_index_arrivalStation.getText().toString().trim();
                if (TextUtils.isEmpty(departureStation) || TextUtils.isEmpty(arrivalStation)) {
                    MyToast.showShort(mActivity, "Please fill in the departure and arrival station.");
                } else {
                    tv_search_index_departureStation.setText(arrivalStation);
                    tv_search_index_arrivalStation.setText(departureStation);
                }
                break;
            case R.id.rl_search_index_departureDate:
                // This local Calendar shadows the field, so the dialog opens on today and the
                // minimum date blocks earlier days; the chosen day reaches the field Calendar
                // through dateSetListener.
                Calendar calendar = Calendar.getInstance();
                int mYear = calendar.get(Calendar.YEAR);
                int mMonth = calendar.get(Calendar.MONTH);
                int mDay = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dateDialog = new DatePickerDialog(mActivity, dateSetListener, mYear, mMonth, mDay);
                dateDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
                dateDialog.show();
                break;
            case R.id.tv_search:
                departureStation = UiUtils.getText(tv_search_index_departureStation);
                arrivalStation = UiUtils.getText(tv_search_index_arrivalStation);
                departureDate = UiUtils.getText(tv_search_index_departureDate);
                // The history object is filled before the checks, so a rejected search still
                // overwrites it; it is saved only after a successful reply.
                try {
                    jsonObjectHistory.put("departureStation", departureStation);
                    jsonObjectHistory.put("arrivalStation", arrivalStation);
                    jsonObjectHistory.put("departureDate", departureDate);
                    jsonObjectHistory.put("searchTime", System.currentTimeMillis());
   
                    if (TextUtils.isEmpty(departureStation) || TextUtils.isEmpty(arrivalStation)) {
                        MyToast.showShort(mActivity, "Please fill in the departure and arrival station.");
                    } else if (departureStation.equals(arrivalStation)) {
                        MyToast.showShort(mActivity, "You've input the same departure & arrival destinations.");
                    }else if(TextUtils.isEmpty(departureDate)){
                        MyToast.showShort(mActivity, "Please choose your travel date.");
                    } else {
                        // Station names go into the query exactly as they appear in the views, and
                        // the date goes in as converted by Tools.FormatDepartureDate.
                        getTrainInfo("https://www.trainapp.example/china-trains/train.ashx?queryDate=" + Tools.FormatDepartureDate(departureDate) + "&from_Station=" + departureStation + "&to_station=" + arrivalStation + "&zip=1");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            String tempStr = data.getStringExtra("station");
            // The station is routed by resultCode, not requestCode: 10 fills the departure station
            // and 20 fills the arrival station. An empty or absent "station" extra changes
            // nothing.
            if (resultCode == 10 && !TextUtils.isEmpty(tempStr)) {
                departureStation = tempStr;
                tv_search_index_departureStation.setText(tempStr);
            }
            if (resultCode == 20 && !TextUtils.isEmpty(tempStr)) {
                arrivalStation = tempStr;
                tv_search_index_arrivalStation.setText(tempStr);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the stored history and sorts it by "searchTime", newest first, through
     * Tools.SortJsonArrayBy. An empty preference gives an empty array, and text that fails to
     * parse is logged and leaves the empty array.
     */
    private JSONArray loadAllHistory() {
        JSONArray jsonArray = new JSONArray();
        String string = (String) SPHelp.get(mActivity, "searchHistory", "");
        try {
            if (!TextUtils.isEmpty(string)) {
                jsonArray = new JSONArray(string);
                jsonArray = Tools.SortJsonArrayBy(jsonArray, "searchTime", "dsc");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Replaces the stored history with the given array sorted newest first, removing the key
     * before writing it again.
     */
    public void setHistory(JSONArray jsonArray) {
        SPHelp.remove(mActivity, "searchHistory");
        jsonArray = Tools.SortJsonArrayBy(jsonArray, "searchTime", "dsc");
        SPHelp.set(mActivity, "searchHistory", jsonArray.toString());
    }

    /**
     * Merges one search into the history. Entries that match the new one on departure station,
     * arrival station and departure date are dropped, the new one is appended, and the array is
     * re-sorted and stored. For example, history [A to B on day 1 at time 5, C to D at time 3]
     * plus A to B on day 1 at time 9 keeps C to D, drops the old A to B, and stores [new A to B, C
     * to D].
     */
    public void setHistory(JSONObject jsonObject) {
        jsonArrayAllHistory = loadAllHistory();
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < jsonArrayAllHistory.length(); i++) {
                JSONObject jsonObjectTemp = jsonArrayAllHistory.optJSONObject(i);
                // An entry is kept when any of the three fields differs; searchTime is not
                // compared.
                if (!jsonObjectTemp.optString("departureStation").equals(jsonObject.optString("departureStation"))
                        || !jsonObjectTemp.optString("arrivalStation").equals(jsonObject.optString("arrivalStation"))
                        || !jsonObjectTemp.optString("departureDate").equals(jsonObject.optString("departureDate"))) {
                    jsonArray.put(jsonObjectTemp);
                }
            }
            jsonArray.put(jsonObject);
            setHistory(jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows MainUi's loading view, runs the GET with 60-second connect, read and write timeouts,
     * and hides the loading view in either callback.
     */
    private void getTrainInfo(String url) {
        ((MainUi) mActivity).mLoading.setVisibility(View.VISIBLE);
        OkHttpUtils.get()
                .url(url)
                .build()
                .connTimeOut(60000)
                .readTimeOut(60000)
                .writeTimeOut(60000)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        ((MainUi) mActivity).mLoading.setVisibility(View.GONE);
                        // An empty reply only hides the loading view and opens nothing.
                        if (!TextUtils.isEmpty(response)) {
                            // The reply text goes through Tools.DecompressForGzip before parsing,
                            // and SearchResult receives the decompressed text.
                            String responseDecompressed = Tools.DecompressForGzip(response);
                            try {
                                JSONObject jsonObject = new JSONObject(responseDecompressed);
                                // History is saved unless the reply sets isTransit or its "Trains"
                                // value is the text "[]". A reply that fails to parse is only
                                // logged and still opens the result screen.
                                if (!(jsonObject.optBoolean("isTransit") || jsonObject.optString("Trains").equals("[]"))) {
                                    setHistory(jsonObjectHistory);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            Intent resultIntent = new Intent(mActivity, SearchResult.class);
                            resultIntent.putExtra("response", responseDecompressed);
                            resultIntent.putExtra("departureStation", departureStation);
                            resultIntent.putExtra("arrivalStation", arrivalStation);
                            resultIntent.putExtra("departureDate", departureDate);
                            startActivity(resultIntent);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        MyToast.showShort(mActivity, "Network requests failed.");
                        ((MainUi) mActivity).mLoading.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Writes the picked year, month and day into the field Calendar, keeping its time of day, then
     * formats and shows the date. From then on simpleDateFormat uses the calendar's zone instead
     * of GMT+8.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            // Formatted in the calendar's own zone, where the picked day was set, so the shown day
            // is the picked day whatever the time of day.
            simpleDateFormat.setTimeZone(calendar.getTimeZone());
            departureDate = simpleDateFormat.format(calendar.getTime());
            tv_search_index_departureDate.setText(departureDate);
        }
    };

    /**
     * The banner is shown only when "isShow" is "1". A leading "|" in the ad text makes the whole
     * text fake-bold. Otherwise the text is styled by screen width: 720 pixels or narrower gets
     * two lines split at the "|", sized 0.9 and 1.2 with the second bold, while wider screens get
     * size 1.2 and bold throughout.
     */
    private void showADV(String url) {
        OkHttpUtils
                .get()
                .url(url)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String isShow = jsonObject.optString("isShow");
                                String adv = jsonObject.optString("ad");
                                // Both checks use the raw text. splitIndex is the position of the
                                // first "|", which after every "|" is removed is where the second
                                // part starts. For example, "Cheap|Fares" gives splitIndex 5 and
                                // the text "CheapFares", and the narrow layout breaks the line
                                // there into "Cheap" and "Fares".
                                boolean showBold = adv.startsWith("|");
                                int splitIndex = adv.indexOf("|");
                                adv = adv.replace("|", "");
                                // Any value other than "1", including a missing key, leaves the
                                // banner as it is.
                                if (isShow.equals("1")) {
                                    SpannableStringBuilder ssb = new SpannableStringBuilder(adv);
                                    StyleSpan callerTypeStyle = new StyleSpan(Typeface.BOLD);
                                    if (showBold) {
                                        // Fake bold applies to the paint of the whole view rather
                                        // than to a span, and no size span is set in this case.
                                        tv_search_index_ad.getPaint().setFakeBoldText(true);
                                    } else {
                                        if (Tools.getScreenWidth(mActivity) <= 720) {
                                            // With no "|" in the text, splitIndex is -1, so this
                                            // insert throws and the catch leaves the banner
                                            // hidden.
                                            ssb.insert(splitIndex, "\n");
                                            RelativeSizeSpan sizeSpan1 = new RelativeSizeSpan(0.9f);
                                            // After the insert, 0 to splitIndex covers the first
                                            // part, and splitIndex to the end covers the newline
                                            // plus the second part.
                                            ssb.setSpan(sizeSpan1, 0, splitIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            RelativeSizeSpan sizeSpan2 = new RelativeSizeSpan(1.2f);
                                            ssb.setSpan(sizeSpan2, splitIndex, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            ssb.setSpan(callerTypeStyle, splitIndex, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                        } else {
                                            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
                                            ssb.setSpan(sizeSpan, 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            ssb.setSpan(callerTypeStyle, 0, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                        }
                                    }
                                    tv_search_index_ad.setText(ssb);
                                    ll_search_index_ad.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        // A network error repeats the same request at once, at most three times.
                        if (retryCount++ < 3) {
                            showADV("http://service.trainapp.example/appTrain/getAdInfo");
                        }
                    }
                });
    }

}
