/*
 * Shows the outcome of a booking submission, chosen by the "isError" and "isPaid" intent extras,
 * and routes the user onward. A success shows the tracking number and a success panel; a failure
 * shows a failure panel with return and cancel buttons. String flags kept through Tools.get and
 * Tools.set decide when Tools.showDialog appears: once on the first visit, then again after the
 * stored one-month date passes, unless "noOpen" is "true". A timed note from the "spical_time"
 * preference can replace the standard processing text. Most buttons start MainUi with a "MainUi"
 * extra naming the tab, then call MyApplication.instance.finishAll.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.global.MyApplication;
import com.dalnevio.chinatrainsV2.utils.SPHelp;
import com.dalnevio.chinatrainsV2.utils.Tools;
import com.dalnevio.chinatrainsV2.view.MyTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class SearchBookingResult extends Activity implements View.OnClickListener {
    private boolean isError;
    private boolean isPaid;
    /**
     * isNoteDisplayed sets this as a side effect, and it is shown in the note view.
     */
    private String msg;
    /**
     * Day-only format, used both to store "oneMonthTime" and to read it back.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so that MyApplication.instance.finishAll and removeActivity can reach this
        // screen.
        MyApplication.instance.addActivity(this);
        setContentView(R.layout.search_bookingresult);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.orange));
        }

        // With "noOpen" true, "firstSuccessfully" is forced to "true", so the first-visit dialog
        // below is skipped. The expiry check needs "noOpen" false, so no dialog appears at all.
        if (Boolean.parseBoolean(Tools.get(SearchBookingResult.this, "noOpen", "false"))) {
            Tools.set(SearchBookingResult.this, "firstSuccessfully", "true");
        }

        // The moment one month ahead, written as "oneMonthTime" only on a first visit. The day is
        // rendered in format's default time zone, because a Date carries none.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"), Locale.getDefault());
        calendar.add(Calendar.MONTH, 1);
        TextView tv_title_content = (TextView) findViewById(R.id.tv_title_content);
        ImageButton ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_back.setVisibility(View.VISIBLE);
        ib_back.setOnClickListener(this);
        ImageView iv_search_bookingresult_status = (ImageView) findViewById(R.id.iv_search_bookingresult_status);
        TextView tv_search_bookingresult_trackingNo = (TextView) findViewById(R.id.tv_search_bookingresult_trackingNo);

        LinearLayout ll_search_bookingresult_success = (LinearLayout) findViewById(R.id.ll_search_bookingresult_success);
        LinearLayout ll_search_bookingresult_failed = (LinearLayout) findViewById(R.id.ll_search_bookingresult_failed);

        TextView tv_search_bookingresult_op = (TextView) findViewById(R.id.tv_search_bookingresult_op);
        MyTextView tv_search_bookingresult_note = (MyTextView) findViewById(R.id.tv_search_bookingresult_note);
        Button bt_search_bookingresult_continue = (Button) findViewById(R.id.bt_search_bookingresult_continue);
        Button bt_search_bookingresult_seemybookings = (Button) findViewById(R.id.bt_search_bookingresult_seemybookings);
        Button bt_search_bookingresult_return = (Button) findViewById(R.id.bt_search_bookingresult_return);
        Button bt_search_bookingresult_cancel = (Button) findViewById(R.id.bt_search_bookingresult_cancel);
        // tab bar buttons
        ((RadioButton) findViewById(R.id.rb_search)).setOnClickListener(this);
        ((RadioButton) findViewById(R.id.rb_account)).setOnClickListener(this);
        ((RadioButton) findViewById(R.id.rb_train_guide)).setOnClickListener(this);
        // Both flags default to false, so an intent without extras is treated as an unpaid
        // success.
        isError = getIntent().getBooleanExtra("isError", false);
        isPaid = getIntent().getBooleanExtra("isPaid", false);
        if (!isError) {
            tv_search_bookingresult_op.setText("Our consultant will process your booking request soon. " +
                    "Seat/berth confirmation will be provided once tickets have been successfully purchased.");
            iv_search_bookingresult_status.setImageResource(R.mipmap.booking_success);
            ll_search_bookingresult_success.setVisibility(View.VISIBLE);
            ll_search_bookingresult_failed.setVisibility(View.GONE);
            tv_search_bookingresult_trackingNo.setText(getIntent().getStringExtra("trackingNo"));
            // Only the buttons in the visible panel get listeners; the hidden panel's buttons stay
            // inert.
            bt_search_bookingresult_continue.setOnClickListener(this);
            bt_search_bookingresult_seemybookings.setOnClickListener(this);
            if (isPaid) {
                tv_title_content.setText("Payment Successfully");
            } else {
                tv_title_content.setText("Submitted Successfully");
            }
        } else {
            iv_search_bookingresult_status.setImageResource(R.mipmap.booking_failed);
            tv_title_content.setText("Submission Failed");
            ll_search_bookingresult_success.setVisibility(View.GONE);
            ll_search_bookingresult_failed.setVisibility(View.VISIBLE);
            bt_search_bookingresult_return.setOnClickListener(this);
            bt_search_bookingresult_cancel.setOnClickListener(this);
        }
        // On a first visit the flag is set, the dialog shows and the next one is scheduled a month
        // out. On that same visit the check below parses the fresh date, finds it in the future
        // and shows nothing more.
        if (!Boolean.parseBoolean(Tools.get(SearchBookingResult.this, "firstSuccessfully", "false"))) {
            Tools.set(SearchBookingResult.this, "firstSuccessfully", "true");
            Tools.showDialog(SearchBookingResult.this);
            Tools.set(SearchBookingResult.this, "oneMonthTime", format.format(calendar.getTime()));
        }
        // Once the stored day is before now, the dialog shows and "firstSuccessfully" drops to
        // "false". The next visit then takes the first-visit branch again, showing the dialog once
        // more and storing a new date a month later. An empty or unparseable "oneMonthTime" throws
        // ParseException, which is only printed.
        if (!Boolean.parseBoolean(Tools.get(SearchBookingResult.this, "noOpen", "false"))
                && Boolean.parseBoolean(Tools.get(SearchBookingResult.this, "firstSuccessfully", "false"))) {
            try {
                String oneMonthTime = Tools.get(SearchBookingResult.this, "oneMonthTime", "");
                Date oneDate = format.parse(oneMonthTime);
                if (oneDate.before(new Date())) {
                    Tools.showDialog(SearchBookingResult.this);
                    Tools.set(SearchBookingResult.this, "firstSuccessfully", "false");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The note replaces the op text only inside the configured time window; otherwise the op
        // text stays visible.
        if (isNoteDisplayed()) {
            tv_search_bookingresult_op.setVisibility(View.GONE);
            tv_search_bookingresult_note.setVisibility(View.VISIBLE);
            tv_search_bookingresult_note.setText(msg);
        } else {
            tv_search_bookingresult_op.setVisibility(View.VISIBLE);
            tv_search_bookingresult_note.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Built up front because most cases open MainUi; the "MainUi" extra names the tab to show.
        Intent intent = new Intent(SearchBookingResult.this, MainUi.class);
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                // Back closes this screen and every activity registered with MyApplication.
                MyApplication.instance.finishAll();
                break;
            case R.id.bt_search_bookingresult_continue:
            // Continue, cancel and the search tab all land on MainUi's search tab.
            case R.id.bt_search_bookingresult_cancel:
            case R.id.rb_search:
                intent.putExtra("MainUi", "search");
                startActivity(intent);
                MyApplication.instance.finishAll();
                break;
            case R.id.rb_train_guide:
                intent.putExtra("MainUi", "trainguide");
                startActivity(intent);
                MyApplication.instance.finishAll();
                break;
            case R.id.bt_search_bookingresult_return:
                // Return closes only this screen and unregisters it, without calling finishAll.
                finish();
                MyApplication.instance.removeActivity(this);
                break;
            case R.id.bt_search_bookingresult_seemybookings:
                Intent intent1 = new Intent(SearchBookingResult.this, AccountMyBookings.class);
                // This flag tells AccountMyBookings it was opened from this result screen.
                intent1.putExtra("isFromResult", true);
                startActivity(intent1);
                MyApplication.instance.finishAll();
                break;
            case R.id.rb_account:
                intent.putExtra("MainUi", "account");
                startActivity(intent);
                MyApplication.instance.finishAll();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // After a success, Back opens MainUi on the search tab and closes this screen.
                // After a failure the key keeps its default behaviour. In both cases
                // super.onKeyDown still runs afterwards.
                if (!isError) {
                    Intent intent = new Intent(SearchBookingResult.this, MainUi.class);
                    intent.putExtra("MainUi", "search");
                    startActivity(intent);
                    finish();
                    MyApplication.instance.removeActivity(this);
                }
            }
        } catch (Exception e) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true only when now lies strictly between "start" and "end". A missing preference,
     * bad JSON or an unparseable time lands in the catch and yields false.
     */
    private boolean isNoteDisplayed() {
        boolean flag = false;
        try {
            // The stored value is a JSON object whose "BookingResult" field is itself a JSON
            // string, hence the second parse.
            String spical_time = (String) SPHelp.get(SearchBookingResult.this, "spical_time", "");
            JSONObject jsonObject = new JSONObject(spical_time);
            String spicaltime = jsonObject.optString("BookingResult");
            JSONObject jsonBookingResult = new JSONObject(spicaltime);
            String startTimeStr = jsonBookingResult.optString("start");
            String endTimeStr = jsonBookingResult.optString("end");
            // msg is read before the times are checked, so it may be set even when the note is not
            // shown.
            msg = jsonBookingResult.optString("msg");
            // Start and end are read as "yyyy-MM-dd HH:mm:ss" in the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date nowDate = new Date();
            Date startDate = format.parse(startTimeStr);
            Date endDate = format.parse(endTimeStr);
            if (nowDate.getTime() > startDate.getTime() && nowDate.getTime() < endDate.getTime()) {
                flag = true;
            }
        } catch (Exception e) {
            Log.e("Debug", "Error");
        }
        return flag;
    }

}
