/*
 * Lets the user pick how train tickets are collected: at the station in person, delivered to a
 * China hotel, or delivered to a personal address. onCreate reads intent extras and two JSON
 * strings from the "config" preferences (the saved choice and the shopping cart), prefills the
 * form, works out the latest departure date and whether delivery is possible, then enables or
 * disables options by mailTicketType. Every tap goes through onClick, which flips the shared
 * selection flags, opens date pickers that report back through dateSetListener, or saves the
 * choice. Done writes the choice to preferences and returns it with result code 0; the back arrow
 * returns result code 1 with only isDelivery.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.SPHelp;
import com.dalnevio.chinatrainsV2.utils.Tools;
import com.dalnevio.chinatrainsV2.utils.UiUtils;
import com.dalnevio.chinatrainsV2.view.MyTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTicketCollection extends Activity implements View.OnClickListener {

  /**
   * Shared by both date pickers and dateSetListener. The check-in tap resets it to now and then to
   * departDate. The check-out tap reuses whatever it last held, so the check-out picker opens on
   * the last picked or parsed date.
   */
  private Calendar calendar;
  /**
   * Note text shown under the options; set only by isNoteDisplayed from the "msg" field of the
   * special-window config, and it stays null if that config can't be read.
   */
  private String msg;

  private EditText et_search_ticketcollection_hotelName;
  private EditText et_search_ticketcollection_hotelPhone;
  private EditText et_search_ticketcollection_hotelAddress;
  private EditText et_search_ticketcollection_checkinName;
  private EditText et_search_ticketcollection_agency;
  private EditText et_search_ticketcollection_deliveryAddress;
  private EditText et_search_ticketcollection_receiverName;
  private EditText et_search_ticketcollection_phoneNo;

  private TextView tv_search_ticketcollection_checkinDate;
  private TextView tv_search_ticketcollection_checkoutDate;
  private TextView mTv_search_ticketcollection_myself;
  private ImageView iv_search_ticketcollection_myself;
  private ImageView iv_search_ticketcollection_hotel;
  private ImageView iv_search_ticketcollection_personal;
  private LinearLayout ll_search_ticketcollection_hotel;
  private LinearLayout ll_search_ticketcollection_personal;

  /**
   * True only while hotel or personal delivery is selected; it is the one flag the back arrow
   * sends to the caller.
   */
  private boolean isDelivery;
  /**
   * After any option tap, at most one of these three selection flags is true; Done refuses to save
   * while all three are false.
   */
  private boolean isDeliverMyself;
  private boolean isDeliverHotel;
  private boolean isDeliverPersonal;
  /**
   * Tells dateSetListener which TextView receives the picked date, so it must be set before each
   * picker is shown.
   */
  private boolean isCheckin;
  /**
   * Starts true in onCreate and is cleared if Tools.CanDelivery returns true for any cart item;
   * while false, tapping either delivery option only shows an apology dialog.
   */
  private boolean canDelivery;
  private boolean containsHK;
  private boolean containsHKWestKowloon;
  /**
   * Latest cart departure date, in the same "MMM. dd, yyyy EEEE" text the check-in picker parses
   * to set its maximum date.
   */
  private String departDate = "";

  private RelativeLayout rl_root;
  /**
   * Set while the reminder overlay is attached to rl_root, so the back key closes the overlay
   * before it closes the activity.
   */
  private boolean isShowDialog;
  /**
   * The overlay that is currently attached, kept so both the close icon and the back key can
   * remove that same view.
   */
  private View view;
  /**
   * Taken from the intent and defaults to 0, the case that disables both delivery options.
   */
  private int mailTicketType;


  /**
   * (non-Javadoc)
   *
   * @see Activity#onCreate(Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The layout must be set before any findViewById call below, or every lookup returns null.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.search_ticketcollection);

    // Get the window from the context
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      // getColor(int) on Resources is the older call without a theme; the colour applies only on
      // API 21 and later, since setStatusBarColor exists only there.
      window.setStatusBarColor(this.getResources().getColor(R.color.orange));
    }

    ImageButton ib_back = (ImageButton) findViewById(R.id.ib_back);
    ib_back.setOnClickListener(this);

    TextView tv_title = (TextView) findViewById(R.id.tv_title_content);
    tv_title.setText("Ticket Collection");

    // The layout's add-train button is reused as this screen's Done button; onClick still matches
    // it by R.id.bt_addTrain.
    Button bt_done = (Button) findViewById(R.id.bt_addTrain);
    bt_done.setText("Done");
    bt_done.setOnClickListener(this);

    TextView tv_result = (TextView) findViewById(R.id.tv_result);
    tv_result.setVisibility(View.GONE);

    TextView tv_search_ticketcollection_hotel =
      (TextView) findViewById(R.id.tv_search_ticketcollection_hotel);
    TextView tv_search_ticketcollection_personal =
      (TextView) findViewById(R.id.tv_search_ticketcollection_personal);

    tv_search_ticketcollection_checkinDate =
      (TextView) findViewById(R.id.tv_search_ticketcollection_checkinDate);
    tv_search_ticketcollection_checkoutDate =
      (TextView) findViewById(R.id.tv_search_ticketcollection_checkoutDate);

    iv_search_ticketcollection_myself = (ImageView) findViewById(
      R.id.iv_search_ticketcollection_myself);
    iv_search_ticketcollection_hotel = (ImageView) findViewById(
      R.id.iv_search_ticketcollection_hotel);
    iv_search_ticketcollection_personal = (ImageView) findViewById(
      R.id.iv_search_ticketcollection_personal);

    RelativeLayout rl_search_ticketcollection_hotel =
      (RelativeLayout) findViewById(R.id.rl_search_ticketcollection_hotel);
    RelativeLayout rl_search_ticketcollection_checkinDate = (RelativeLayout) findViewById(
      R.id.rl_search_ticketcollection_checkinDate);
    RelativeLayout rl_search_ticketcollection_checkoutDate = (RelativeLayout) findViewById(
      R.id.rl_search_ticketcollection_checkoutDate);
    RelativeLayout rl_search_ticketcollection_personal = (RelativeLayout) findViewById(
      R.id.rl_search_ticketcollection_personal);

    ll_search_ticketcollection_hotel =
      (LinearLayout) findViewById(R.id.ll_search_ticketcollection_hotel);
    ll_search_ticketcollection_personal =
      (LinearLayout) findViewById(R.id.ll_search_ticketcollection_personal);

    et_search_ticketcollection_hotelName =
      (EditText) findViewById(R.id.et_search_ticketcollection_hotelName);
    et_search_ticketcollection_hotelPhone =
      (EditText) findViewById(R.id.et_search_ticketcollection_hotelPhone);
    et_search_ticketcollection_hotelAddress =
      (EditText) findViewById(R.id.et_search_ticketcollection_hotelAddress);
    et_search_ticketcollection_checkinName =
      (EditText) findViewById(R.id.et_search_ticketcollection_checkinName);
    et_search_ticketcollection_agency =
      (EditText) findViewById(R.id.et_search_ticketcollection_agency);
    et_search_ticketcollection_deliveryAddress =
      (EditText) findViewById(R.id.et_search_ticketcollection_deliveryAddress);
    et_search_ticketcollection_receiverName =
      (EditText) findViewById(R.id.et_search_ticketcollection_receiverName);
    et_search_ticketcollection_phoneNo =
      (EditText) findViewById(R.id.et_search_ticketcollection_phoneNo);

    calendar = Calendar.getInstance();

    canDelivery = true;

    String deliveryFeeDisplay = getIntent().getStringExtra("deliveryFeeDisplay");
    // With no extra, the delivery lead time falls back to 6, and that value is handed to
    // Tools.CanDelivery for every cart item.
    int deliveryDays = getIntent().getIntExtra("deliveryDays", 6);
    containsHK = getIntent().getBooleanExtra("containsHK", false);
    containsHKWestKowloon = getIntent().getBooleanExtra("containsHKWestKowloon", false);
    mailTicketType = getIntent().getIntExtra("mailTicketType", 0);

    try {
      // loadTicketCollection returns an empty object rather than null when nothing is stored or
      // parsing fails. The null check then always passes, and optString fills each field with an
      // empty string.
      JSONObject obj = loadTicketCollection();
      if (obj != null) {
        et_search_ticketcollection_hotelName.setText(obj.optString("hotelName"));
        et_search_ticketcollection_hotelPhone.setText(obj.optString("hotelPhone"));
        et_search_ticketcollection_hotelAddress.setText(obj.optString("hotelAddress"));
        et_search_ticketcollection_checkinName.setText(obj.optString("checkinName"));
        // These are TextViews, not inputs. The restored date text must keep the picker's format,
        // because the check-out tap parses the check-in text to set its minimum.
        tv_search_ticketcollection_checkinDate.setText(obj.optString("checkinDate"));
        tv_search_ticketcollection_checkoutDate.setText(obj.optString("checkoutDate"));
        et_search_ticketcollection_agency.setText(obj.optString("agency"));
        et_search_ticketcollection_deliveryAddress.setText(obj.optString("deliveryAddress"));
        et_search_ticketcollection_receiverName.setText(obj.optString("receiverName"));
        et_search_ticketcollection_phoneNo.setText(obj.optString("phoneNo"));
      }
    } catch (Exception e) {
      Log.e("Debug", "SearchTicketCollection init jsonobject error");
    }

    // departDate is seeded from the first cart item and then folded with each later one through
    // Tools.CompareDate. It becomes the latest date the check-in picker allows. With an empty cart
    // it stays empty, which sets no latest date.
    JSONArray tempArray = loadShoppingCart();
    // loadShoppingCart never returns null, so an empty or unreadable cart just skips the loop.
    for (int i = 0; i < tempArray.length(); i++) {
      JSONObject dataObject = tempArray.optJSONObject(i);

      if (i == 0) {
        departDate = dataObject.optString("departureDate");
      } else {
        departDate = Tools.CompareDate(departDate, dataObject.optString("departureDate"));
      }

      // One item that matches the delivery-days rule is enough to block delivery for the whole
      // order.
      if (Tools.CanDelivery(dataObject.optString("departureDate"), deliveryDays)) {
        canDelivery = false;
      }
    }

    // The fee text is joined in as is; with no "deliveryFeeDisplay" extra, Java string
    // concatenation shows the word null.
    tv_search_ticketcollection_hotel
      .setText("Deliver to my China hotel(USD" + deliveryFeeDisplay + " per time)");
    tv_search_ticketcollection_personal
      .setText("Deliver to a personal address in China(USD" + deliveryFeeDisplay + " per time)");

    mTv_search_ticketcollection_myself = (TextView) findViewById(R.id.tv_search_ticketcollection_myself);

    // Both the self-collection text and its checkbox image send clicks to the same onClick case.
    // Case 2 below removes both listeners again.
    mTv_search_ticketcollection_myself.setOnClickListener(this);
    rl_search_ticketcollection_hotel.setOnClickListener(this);
    rl_search_ticketcollection_personal.setOnClickListener(this);
    rl_search_ticketcollection_checkinDate.setOnClickListener(this);
    rl_search_ticketcollection_checkoutDate.setOnClickListener(this);
    iv_search_ticketcollection_myself.setOnClickListener(this);

    rl_root = (RelativeLayout) findViewById(R.id.rl_root);
    TextView tv_how = (TextView) findViewById(R.id.tv_how);
    tv_how.setOnClickListener(this);
    MyTextView tv_note =
      (MyTextView) findViewById(R.id.tv_search_ticketcollection_note);
    // Type 0 always disables both delivery options. Types 1 and 2 disable them only inside the
    // special window. Type 2 also greys out and disables self-collection. Any other value leaves
    // the layout as inflated.
    switch (mailTicketType){
      case 0:
        mTv_search_ticketcollection_myself.setTextColor(UiUtils.getColor(R.color.black));
        // Run for its side effect: it is the only place msg is assigned.
        isNoteDisplayed();
        tv_note.setText(msg);
        tv_note.setVisibility(View.VISIBLE);
        tv_search_ticketcollection_hotel.setTextColor(UiUtils.getColor(R.color.border));
        iv_search_ticketcollection_hotel.setVisibility(View.INVISIBLE);
        tv_search_ticketcollection_personal.setTextColor(UiUtils.getColor(R.color.border));
        iv_search_ticketcollection_personal.setVisibility(View.INVISIBLE);
        // Removing the row listeners is what actually blocks selection; the grey text and hidden
        // checkboxes only change how the rows look.
        rl_search_ticketcollection_hotel.setOnClickListener(null);
        rl_search_ticketcollection_personal.setOnClickListener(null);
        break;
      case 1:
        mTv_search_ticketcollection_myself.setTextColor(UiUtils.getColor(R.color.black));
        // Here the result decides the layout: inside the window, delivery is greyed out and
        // disabled with the note shown; outside it, the note is hidden and both delivery rows are
        // shown in black.
        if (isNoteDisplayed()) {
          tv_note.setText(msg);
          tv_note.setVisibility(View.VISIBLE);
          tv_search_ticketcollection_hotel.setTextColor(UiUtils.getColor(R.color.border));
          iv_search_ticketcollection_hotel.setVisibility(View.INVISIBLE);
          tv_search_ticketcollection_personal.setTextColor(UiUtils.getColor(R.color.border));
          iv_search_ticketcollection_personal.setVisibility(View.INVISIBLE);
          rl_search_ticketcollection_hotel.setOnClickListener(null);
          rl_search_ticketcollection_personal.setOnClickListener(null);
        } else {
          tv_note.setVisibility(View.GONE);
          tv_search_ticketcollection_hotel.setTextColor(UiUtils.getColor(R.color.black));
          iv_search_ticketcollection_hotel.setVisibility(View.VISIBLE);
          tv_search_ticketcollection_personal.setTextColor(UiUtils.getColor(R.color.black));
          iv_search_ticketcollection_personal.setVisibility(View.VISIBLE);
        }
        break;
      case 2:
        // Type 2 blocks self-collection in every case, so only the two delivery options can be
        // picked, and only outside the special window.
        mTv_search_ticketcollection_myself.setTextColor(UiUtils.getColor(R.color.border));
        iv_search_ticketcollection_myself.setVisibility(View.INVISIBLE);
        mTv_search_ticketcollection_myself.setOnClickListener(null);
        iv_search_ticketcollection_myself.setOnClickListener(null);

        if (isNoteDisplayed()) {
          tv_note.setText(msg);
          tv_note.setVisibility(View.VISIBLE);
          tv_search_ticketcollection_hotel.setTextColor(UiUtils.getColor(R.color.border));
          iv_search_ticketcollection_hotel.setVisibility(View.INVISIBLE);
          tv_search_ticketcollection_personal.setTextColor(UiUtils.getColor(R.color.border));
          iv_search_ticketcollection_personal.setVisibility(View.INVISIBLE);
          rl_search_ticketcollection_hotel.setOnClickListener(null);
          rl_search_ticketcollection_personal.setOnClickListener(null);
        } else {
          tv_note.setVisibility(View.GONE);
          tv_search_ticketcollection_hotel.setTextColor(UiUtils.getColor(R.color.black));
          iv_search_ticketcollection_hotel.setVisibility(View.VISIBLE);
          tv_search_ticketcollection_personal.setTextColor(UiUtils.getColor(R.color.black));
          iv_search_ticketcollection_personal.setVisibility(View.VISIBLE);
        }
        break;
    }
  }


  /**
   * Reads the cart as a JSON array from the "shoppingCart" key of the "config" preferences. It
   * returns an empty array when the key is missing, holds an empty string, or can't be parsed, so
   * callers can loop without null checks.
   */
  public JSONArray loadShoppingCart() {
    SharedPreferences sp;
    String shoppingCartStr;
    JSONArray shoppingCart = new JSONArray();

    try {
      sp = getSharedPreferences("config", MODE_PRIVATE);
      shoppingCartStr = sp.getString("shoppingCart", "");
      if (!shoppingCartStr.equals("")) {
        shoppingCart = new JSONArray(shoppingCartStr);
      }
    } catch (Exception e) {
      System.out.println("SearchTicketCollection loadShoppingCart error");
    }
    return shoppingCart;
  }

  /**
   * Adds the reminder layout as a full-screen child of rl_root and fills in the given text. It
   * stays until its close icon or the back key removes it; calling it twice replaces the view
   * field, so only the newest overlay can then be removed.
   */
  private void showDialog(String msg) {
    isShowDialog = true;

    // Inflated with a null parent, so layout params must be passed to addView to make it fill the
    // root.
    view = View.inflate(SearchTicketCollection.this, R.layout.reminder, null);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
      RelativeLayout.LayoutParams.MATCH_PARENT);
    //把杂讯事件给吃掉
    view.setClickable(true);
    rl_root.addView(view,lp);

    TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
    tv_content.setText(msg);

    ImageView iv_cancel = (ImageView) view.findViewById(R.id.iv_cancel);
    iv_cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        rl_root.removeView(view);
        isShowDialog = false;
      }
    });
  }

  /* (non-Javadoc)
   * @see Activity#onKeyDown(int, KeyEvent)
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the back key is consumed; other keys get the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // The first back press closes an open overlay; the next one finishes the activity without
      // calling setResult, unlike the back arrow, which sends result code 1.
      if (isShowDialog) {
        isShowDialog = false;
        rl_root.removeView(view);
      } else {
        finish();
      }
    }
    // Returning true for back stops the framework from finishing the activity a second time; all
    // other keys go to the default handler.
    return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
  }

  /**
   * (non-Javadoc)
   *
   * @see android.view.View.OnClickListener#onClick(View)
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.ib_back:

        // Result code 1 marks a cancel that still carries the current isDelivery flag; Done uses
        // result code 0 and sends the full JSON.
        Intent backIntent = new Intent();
        backIntent.putExtra("isDelivery", isDelivery);
        setResult(1, backIntent);
        finish();
        break;

      case R.id.rl_search_ticketcollection_hotel:
        // Tapping the selected hotel row clears every option and hides both forms. Tapping it
        // while unselected selects only the hotel, shows its form and hides the personal one.
        if (canDelivery) {
          if (isDeliverHotel) {
            isDeliverMyself = false;
            isDeliverHotel = false;
            isDeliverPersonal = false;
            isDelivery = false;
            iv_search_ticketcollection_myself.setImageResource(R.mipmap.checkbox_null);
            iv_search_ticketcollection_hotel.setImageResource(R.mipmap.checkbox_null);
            iv_search_ticketcollection_personal.setImageResource(R.mipmap.checkbox_null);
            ll_search_ticketcollection_hotel.setVisibility(View.GONE);
            ll_search_ticketcollection_personal.setVisibility(View.GONE);
          } else {
            isDeliverMyself = false;
            isDeliverHotel = true;
            isDeliverPersonal = false;
            isDelivery = true;
            iv_search_ticketcollection_myself.setImageResource(R.mipmap.checkbox_null);
            iv_search_ticketcollection_hotel.setImageResource(R.mipmap.checkbox_ok);
            iv_search_ticketcollection_personal.setImageResource(R.mipmap.checkbox_null);
            ll_search_ticketcollection_hotel.setVisibility(View.VISIBLE);
            ll_search_ticketcollection_personal.setVisibility(View.GONE);
          }
        } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          Spannable messageSpan = new SpannableString("We are sorry that time is not enough for tickets delivery. We suggest you collect tickets by yourself at the railway station.");
          // The span shrinks the message text to 80 percent of the dialog's default size.
          messageSpan.setSpan(new RelativeSizeSpan(0.8f), 0, 125, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          builder.setMessage(messageSpan);
          builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          builder.show();
        }
        break;

      case R.id.rl_search_ticketcollection_personal:
        // Same toggle as the hotel row, but it selects personal delivery and shows the personal
        // address form instead.
        if (canDelivery) {
          if (isDeliverPersonal) {
            isDeliverMyself = false;
            isDeliverHotel = false;
            isDeliverPersonal = false;
            isDelivery = false;
            iv_search_ticketcollection_myself.setImageResource(R.mipmap.checkbox_null);
            iv_search_ticketcollection_hotel.setImageResource(R.mipmap.checkbox_null);
            iv_search_ticketcollection_personal.setImageResource(R.mipmap.checkbox_null);
            ll_search_ticketcollection_hotel.setVisibility(View.GONE);
            ll_search_ticketcollection_personal.setVisibility(View.GONE);
          } else {
            isDeliverMyself = false;
            isDeliverHotel = false;
            isDeliverPersonal = true;
            isDelivery = true;
            iv_search_ticketcollection_myself.setImageResource(R.mipmap.checkbox_null);
            iv_search_ticketcollection_hotel.setImageResource(R.mipmap.checkbox_null);
            iv_search_ticketcollection_personal.setImageResource(R.mipmap.checkbox_ok);
            ll_search_ticketcollection_hotel.setVisibility(View.GONE);
            ll_search_ticketcollection_personal.setVisibility(View.VISIBLE);
          }
        } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          Spannable messageSpan = new SpannableString("We are sorry that time is not enough for tickets delivery. Please collect tickets by yourself at the railway station.");
          messageSpan.setSpan(new RelativeSizeSpan(0.8f), 0, 117, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          builder.setMessage(messageSpan);
          builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          builder.show();
        }
        break;


      case R.id.rl_search_ticketcollection_checkinDate:
        isCheckin = true;
        // Resetting to now makes today the earliest day the picker allows and the day it opens on.
        calendar = Calendar.getInstance();
        DatePickerDialog datePickDialog = new DatePickerDialog(this,
          dateSetListener, calendar.get(Calendar.YEAR),
          calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        SimpleDateFormat df = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault());

        try {
          // With an empty or unparsable departDate, parse throws, the catch logs it, and the
          // picker keeps today as its minimum with no maximum. With a valid date, check-in is
          // limited to the range from today to the latest departure date.
          Date date = df.parse(departDate);
          calendar.setTime(date);
          datePickDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

        } catch (ParseException e) {
          e.printStackTrace();
        }

        datePickDialog.show();
        break;

      case R.id.rl_search_ticketcollection_checkoutDate:
        isCheckin = false;
        // The initial date comes from calendar as it was left by the last picker or parse, not
        // from the current time.
        DatePickerDialog datePickDialog1 = new DatePickerDialog(this,
          dateSetListener, calendar.get(Calendar.YEAR),
          calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // checkout can't be earlier than the chosen check-in date
        if (!tv_search_ticketcollection_checkinDate.getText().toString().trim().equals("")) {
          SimpleDateFormat df1 = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault());

          try {
            // The check-in text must still be in the format dateSetListener writes. If it doesn't
            // parse, no minimum is set, and the dialog still opens.
            Date date = df1.parse(tv_search_ticketcollection_checkinDate.getText().toString().trim());
            calendar.setTime(date);
            datePickDialog1.getDatePicker().setMinDate(calendar.getTimeInMillis());

          } catch (ParseException e) {
            e.printStackTrace();
          }

        } else {
          // Without a check-in date, the minimum is whatever calendar holds, so check-out can't be
          // set before the last date picked or parsed.
          datePickDialog1.getDatePicker().setMinDate(calendar.getTimeInMillis());
        }


        datePickDialog1.show();
        break;

      case R.id.iv_search_ticketcollection_myself:
      case R.id.tv_search_ticketcollection_myself:
        // When the order includes West Kowloon, tapping always selects self-collection and never
        // clears it. Otherwise, an order with containsHK ignores the tap, and any other order
        // toggles it on or off.
        if (containsHKWestKowloon) {
          isDeliverMyself = true;
          isDeliverHotel = false;
          isDeliverPersonal = false;
          isDelivery = false;
          iv_search_ticketcollection_myself.setImageResource(R.mipmap.checkbox_ok);
          iv_search_ticketcollection_hotel.setImageResource(R.mipmap.checkbox_null);
          iv_search_ticketcollection_personal.setImageResource(R.mipmap.checkbox_null);
          ll_search_ticketcollection_hotel.setVisibility(View.GONE);
          ll_search_ticketcollection_personal.setVisibility(View.GONE);
        } else {
          if (!containsHK) {
            if (isDeliverMyself) {
              isDeliverMyself = false;
              isDeliverHotel = false;
              isDeliverPersonal = false;
              isDelivery = false;
              iv_search_ticketcollection_myself.setImageResource(R.mipmap.checkbox_null);
              iv_search_ticketcollection_hotel.setImageResource(R.mipmap.checkbox_null);
              iv_search_ticketcollection_personal.setImageResource(R.mipmap.checkbox_null);
              ll_search_ticketcollection_hotel.setVisibility(View.GONE);
              ll_search_ticketcollection_personal.setVisibility(View.GONE);
            } else {
              isDeliverMyself = true;
              isDeliverHotel = false;
              isDeliverPersonal = false;
              isDelivery = false;
              iv_search_ticketcollection_myself.setImageResource(R.mipmap.checkbox_ok);
              iv_search_ticketcollection_hotel.setImageResource(R.mipmap.checkbox_null);
              iv_search_ticketcollection_personal.setImageResource(R.mipmap.checkbox_null);
              ll_search_ticketcollection_hotel.setVisibility(View.GONE);
              ll_search_ticketcollection_personal.setVisibility(View.GONE);
            }
          }
        }
        break;
      case R.id.bt_addTrain:

        String hotelName = et_search_ticketcollection_hotelName.getText().toString().trim();
        String hotelPhone = et_search_ticketcollection_hotelPhone.getText().toString().trim();
        String hotelAddress = et_search_ticketcollection_hotelAddress.getText().toString().trim();
        String checkinName = et_search_ticketcollection_checkinName.getText().toString().trim();
        String checkinDate = tv_search_ticketcollection_checkinDate.getText().toString().trim();
        String checkoutDate = tv_search_ticketcollection_checkoutDate.getText().toString().trim();
        String agency = et_search_ticketcollection_agency.getText().toString().trim();
        String receiverName = et_search_ticketcollection_receiverName.getText().toString().trim();
        String delieverAddress = et_search_ticketcollection_deliveryAddress.getText().toString()
          .trim();
        String phoneNo = et_search_ticketcollection_phoneNo.getText().toString().trim();

        // Only a selection is required; none of the text fields is checked, so empty strings are
        // saved as they are.
        if (!isDeliverHotel && !isDeliverMyself && !isDeliverPersonal) {
          Toast.makeText(SearchTicketCollection.this,
            "Please select the ticket collection type.",
            Toast.LENGTH_SHORT).show();
          return;
        }

        try {
          JSONObject obj = new JSONObject();

          obj.put("hotelName", hotelName);
          obj.put("hotelPhone", hotelPhone);
          obj.put("hotelAddress", hotelAddress);
          obj.put("checkinName", checkinName);
          obj.put("checkinDate", checkinDate);
          obj.put("checkoutDate", checkoutDate);
          obj.put("agency", agency);
          obj.put("receiverName", receiverName);
          obj.put("deliveryAddress", delieverAddress);
          obj.put("phoneNo", phoneNo);
          // title is always saved as an empty string.
          obj.put("title", "");

          obj.put("isDelivery", isDelivery);
          obj.put("isDeliverMyself", isDeliverMyself);
          obj.put("isDeliverHotel", isDeliverHotel);
          obj.put("isDeliverPersonal", isDeliverPersonal);

          // Saved before finishing, so the next visit to this screen prefills the form through
          // loadTicketCollection.
          setTicketCollection(obj);
          Intent intent = new Intent();
          intent.putExtra("ticketCollection", obj.toString());
          // The caller gets the same JSON that was stored, as a string under "ticketCollection"
          // with result code 0. If building the JSON throws, the activity stays open and nothing
          // is saved or returned.
          setResult(0, intent);

          finish();
        } catch (Exception e1) {
          System.out.println("SearchTicketCollection done button init jsonobject error");
        }

        break;
      case R.id.tv_how:
        // Opens the in-layout overlay rather than an AlertDialog, so it is closed through
        // isShowDialog and onKeyDown.
        showDialog(UiUtils.getString(R.string.how));
        break;
    }
  }

  /**
   * Reads the saved choice from the "ticketCollection" key of the "config" preferences. It returns
   * an empty object, never null, when the key is absent or empty or the JSON is invalid.
   */
  public JSONObject loadTicketCollection() {
    SharedPreferences sp;
    String ticketCollectionStr;
    JSONObject ticketCollectionJson = new JSONObject();

    try {
      sp = getSharedPreferences("config", MODE_PRIVATE);
      ticketCollectionStr = sp.getString("ticketCollection", "");
      if (!ticketCollectionStr.equals("")) {
        ticketCollectionJson = new JSONObject(ticketCollectionStr);
      }
    } catch (Exception e) {
      System.out.println("SearchTicketCollection loadTicketCollection error");
    }
    return ticketCollectionJson;
  }

  /**
   * Replaces the stored choice with the given object's JSON text. The remove and the put share one
   * editor, so the put wins, and apply writes to disk without blocking this thread.
   */
  public void setTicketCollection(JSONObject ticketCollection) {
    SharedPreferences sp;
    SharedPreferences.Editor editor;

    try {
      sp = getSharedPreferences("config", MODE_PRIVATE);
      editor = sp.edit();
      editor.remove("ticketCollection");
      editor.putString("ticketCollection", ticketCollection.toString());
      editor.apply();
    } catch (Exception e) {
      System.out.println("SearchTicketCollection setTicketCollection error");
    }
  }

  /**
   * Shared by both pickers: it moves calendar to the picked day, keeping its time of day, and
   * writes the result to whichever date TextView isCheckin selects.
   */
  public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.MONTH, monthOfYear);
      calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

      // The pattern and locale match every parser in onClick. Changing one means changing all of
      // them, or the min and max limits stop being applied.
      SimpleDateFormat dateFormat = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault());
      if (isCheckin) {
        tv_search_ticketcollection_checkinDate.setText(dateFormat.format(calendar
          .getTime()));
      } else {
        tv_search_ticketcollection_checkoutDate.setText(dateFormat
          .format(calendar.getTime()));
      }
    }
  };

  /**
   * Reports whether any cart ticket departs strictly between the "start" and "end" of the
   * "Collection" entry in the "spical_time" preference. That entry is JSON nested as a string
   * inside JSON and also carries the msg text. Any failure, such as a missing preference, bad JSON
   * or an unparsable date, is caught and returns false.
   */
  private boolean isNoteDisplayed(){
    JSONArray tickets = loadShoppingCart();
    try {
      String spicalTimeStr = (String) SPHelp.get(this, "spical_time", "");
      JSONObject jsob = new JSONObject(spicalTimeStr);
      String postageTime = jsob.optString("Collection");
      JSONObject jsobp = new JSONObject(postageTime);
      // 开始时间
      String hk_sTime = jsobp.optString("start");
      String hk_eTime = jsobp.optString("end");
      // 提示消息
      msg = jsobp.optString("msg");

      SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
      for (int i=0;i<tickets.length();i++){
        JSONObject jsOb = tickets.optJSONObject(i);
        String dDate = jsOb.optString("departureDate");
        // Seconds are added because the target pattern needs them; a DepTime of "08:30" becomes
        // "08:30:00".
        String dTime = jsOb.optString("DepTime") + ":00";

        String departureDate = formatDepartureDateForSpical(dDate + " " + dTime);

        // If reformatting failed, departureDate is null and parse throws. The catch then makes the
        // whole check return false, even if a later ticket falls inside the window.
        Date dated = dateformat.parse(departureDate);
        Date s_date = dateformat.parse(hk_sTime);
        Date e_date = dateformat.parse(hk_eTime);

        // Both ends are exclusive: a departure exactly at the start or end time does not count.
        if (dated.getTime() > s_date.getTime() && dated.getTime() < e_date.getTime()) {
          return true;
        }
      }

    }catch (Exception e){
      Log.e("Debug", "Error");
    }
    return false;
  }
  /**
   * Turns "MMM. dd, yyyy EEEE HH:mm:ss" text, parsed with the device locale, into "yyyy-MM-dd
   * HH:mm:ss" so it can be compared with the window times. It returns null when the input doesn't
   * parse.
   */
  private static String formatDepartureDateForSpical(String date) {

    SimpleDateFormat sdf1 = new SimpleDateFormat("MMM. dd, yyyy EEEE HH:mm:ss", Locale.getDefault());
    SimpleDateFormat dateformat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    try {
      date = dateformat2.format(sdf1.parse(date));
    } catch (Exception e) {
      e.printStackTrace();
      date = null;
    }

    return date;
  }

}
