/*
 * Edits one traveler record in a JSON array that SPHelp stores as a string under "travelerInfos",
 * and can attach a passport photo that is saved as a JPEG in a cache folder and posted to a SOAP
 * upload service. onCreate loads the array into jsonArray and, when the "who" extra is an index,
 * fills the form from that record. The "requestCode" extra (default 10) decides whether later
 * writes replace the record at that index or, for 100, append or replace by passport number. A
 * photo goes from the upload text through a permission check, a popup, the camera or gallery, then
 * onActivityResult or saveImage, which store the record and call uploadPassport if that store
 * succeeded. Before the camera starts, the form fields are copied into the "traveler" preferences
 * so the camera result for a new traveler can rebuild the record from them.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.JSONCompator;
import com.dalnevio.chinatrainsV2.utils.MyToast;
import com.dalnevio.chinatrainsV2.utils.SPHelp;
import com.dalnevio.chinatrainsV2.utils.Tools;
import com.dalnevio.chinatrainsV2.utils.UiUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class AccountAddTraveler extends Activity implements View.OnClickListener{

    /**
     * Codes 1 and 2 identify results in onActivityResult, and codes 3 and 4 identify replies in
     * onRequestPermissionsResult. The two groups arrive in different callbacks, so each value only
     * has to be unique within its own group.
     */
    private static final int REQUEST_CODE_CAPTURE_CAMERA = 1;
    private static final int REQUEST_CODE_PICK_IMAGE = 2;
    private static final int REQUEST_CODE_READ_EXTERNAL_PERMISSION = 3;
    private static final int REQUEST_CODE_CAMREA_PERMISSION = 4;
    private EditText et_account_addtraveler_surname, et_account_addtraveler_givenName, et_account_addtraveler_passport;
    /**
     * These are copied from the text fields on the upload click and on save, or restored from the
     * "traveler" preferences after the camera. The photo and storage methods read these fields,
     * not the views.
     */
    private String surname, givenName, passport;
    private Button btn_adult, btn_child;
    /**
     * This is 0 after the adult button and 1 after the child button. The number is required only
     * while it is 0, and stored lists are sorted on it.
     */
    private int travellerType = 0;
    private TextView tv_account_addtraveler_upload, tv_account_addtraveler_picName;
    /**
     * Absolute photo path, formed as passportPath + passport + ".jpg". The file name therefore
     * follows the passport text, and an empty number gives a file named ".jpg".
     */
    private String passportFile;
    private ImageView iv_account_addtraveler_passport;
    /**
     * isSelected is read from the record and written back unchanged. isPhotoGot is set true by
     * cannotUpload and saveImage and false by canUpload, and each stored record keeps it as its
     * photo flag.
     */
    private boolean isSelected, isPhotoGot;
    /**
     * Labels of the document-type spinner; the chosen label is kept as passportType.
     */
    private ArrayList<String> list = new ArrayList<String>();
    /**
     * Gender spinner labels. Index 0 is a placeholder that save rejects.
     */
    private ArrayList<String> list_gender = new ArrayList<String>();
    /**
     * In-memory copy of the stored list, loaded in onCreate. setTraveler(object) appends to it and
     * modifyTraveler replaces it, while setTraveler(object, who) writes storage only. Its order
     * can therefore differ from the sorted stored copy.
     */
    private JSONArray jsonArray;
    private LinearLayout ll_account_addtraveler_passport, ll_account_addtraveler_birth, mloading;
    private PopupWindow popupWindowUpload, popupWindowPhoto;
    /**
     * Natural size of the upload popup, measured once when it is built and used to center it over
     * the upload text.
     */
    private int popupUploadWidth, popupUploadHeight;
    /**
     * Index of the edited record in jsonArray, or -1 for a new traveler. The photo-delete and
     * camera paths branch on it.
     */
    private int mWho;
    /**
     * Folder for passport photos, chosen in onCreate. It ends with a slash so a file name can be
     * appended directly.
     */
    private String passportPath;
    private String passportType;
    private String gender;
    private TextView tv_nationality, tv_account_addtraveler_birthday, tv_account_addtraveler_issueday, tv_account_addtraveler_expiryday, tv_account_addtraveler_number, tv_account_notice;
    private LinearLayout ll_account_addtraveler_issue, ll_account_addtraveler_expiry;
    private String nationality, birthday, issueday, expiryday;
    private ImageButton btn_delete;
    /**
     * Result of the last store by setTraveler or modifyTraveler. A photo is uploaded only while
     * this is true, so a duplicate passport number blocks the upload.
     */
    private boolean canUpload;
    /**
     * Set when the photo is deleted through the photo popup. While true, later stores for a new
     * traveler or requestCode 100 replace records by passport number instead of appending. It is
     * carried across the camera in the "traveler" preferences.
     */
    private boolean isModified;
    /**
     * Hold the dates picked in each dialog. Only year, month and day are set, so the time of day
     * stays from creation. calendar_now is fixed in onCreate and caps the birth and issue pickers.
     */
    private Calendar calendar_birthday, calendar_issueday, calendar_expiryday, calendar_now;
    private ScrollView mSv;
    /**
     * Nationality names for the two lists of the bottom panel. Both start empty, so if
     * "country_list" is missing or unparsable the lists show no rows.
     */
    private JSONArray mTopArray = new JSONArray(), mMoreArray = new JSONArray();
    /**
     * Shown behind the nationality panel while it is open. onClick has no case for its id, so
     * tapping it does nothing there.
     */
    private Button mBtn_hit_background;
    private LinearLayout mLl_bottom;
    /**
     * True while the nationality panel is shown. inAndOut flips it on every call and takes the
     * animation direction from it, so every show and every hide must pass through inAndOut exactly
     * once.
     */
    private boolean flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_addtraveler);
        // Coloring the status bar needs API 21; older devices keep the default color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.orange));
        }
        TextView center_textview = (TextView) findViewById(R.id.tv_title_content);
        center_textview.setText(UiUtils.getString(R.string.add_traveler));
        ImageButton backBtn = (ImageButton) findViewById(R.id.ib_back);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
        tv_account_notice = (TextView) findViewById(R.id.tv_account_notice);
        tv_account_addtraveler_upload = (TextView) findViewById(R.id.tv_account_addtraveler_upload);
        tv_account_addtraveler_picName = (TextView) findViewById(R.id.tv_account_addtraveler_picName);
        tv_account_addtraveler_number = (TextView) findViewById(R.id.tv_account_addtraveler_number);
        tv_nationality = (TextView) findViewById(R.id.tv_nationality);
        tv_account_addtraveler_birthday = (TextView) findViewById(R.id.tv_account_addtraveler_birthday);
        tv_account_addtraveler_issueday = (TextView) findViewById(R.id.tv_account_addtraveler_issueday);
        tv_account_addtraveler_expiryday = (TextView) findViewById(R.id.tv_account_addtraveler_expiryday);

        et_account_addtraveler_surname = (EditText) findViewById(R.id.et_account_addtraveler_surname);
        et_account_addtraveler_givenName = (EditText) findViewById(R.id.et_account_addtraveler_givenName);
        et_account_addtraveler_passport = (EditText) findViewById(R.id.et_account_addtraveler_passport);
        et_account_addtraveler_givenName.clearFocus();
        et_account_addtraveler_surname.clearFocus();
        et_account_addtraveler_passport.clearFocus();

        btn_adult = (Button) findViewById(R.id.btn_adult);
        btn_child = (Button) findViewById(R.id.btn_child);
        Button btn_ok = (Button) findViewById(R.id.bt_account_addtraveler_save);
        // Inside onCreate this local Button, the record delete button, shadows the ImageButton
        // field of the same name. The field, which closes the nationality panel, is set through
        // this.btn_delete below, and the visibility call further down acts on this local button.
        Button btn_delete = (Button) findViewById(R.id.bt_account_delete);
        ll_account_addtraveler_passport = (LinearLayout) findViewById(R.id.ll_account_addtraveler_passport);
        ll_account_addtraveler_birth = (LinearLayout) findViewById(R.id.ll_account_addtraveler_birth);
        ll_account_addtraveler_issue = (LinearLayout) findViewById(R.id.ll_account_addtraveler_issue);
        ll_account_addtraveler_expiry = (LinearLayout) findViewById(R.id.ll_account_addtraveler_expiry);
        mloading = (LinearLayout) findViewById(R.id.loading);
        iv_account_addtraveler_passport = (ImageView) findViewById(R.id.iv_account_addtraveler_passport);

        tv_nationality.setOnClickListener(this);

        iv_account_addtraveler_passport.setOnClickListener(this);
        btn_adult.setOnClickListener(this);
        btn_child.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        btn_delete.setOnClickListener(this);

        // Each calendar starts at the current moment; the date listeners overwrite only the date
        // part.
        calendar_birthday = Calendar.getInstance();
        calendar_issueday = Calendar.getInstance();
        calendar_expiryday = Calendar.getInstance();
        calendar_now = Calendar.getInstance();

        // With the default empty string the JSONObject constructor throws, the exception is
        // printed, and both arrays stay empty. mMoreArray is assigned first, so a missing "Top
        // Nationality" key still leaves the other list filled.
        String nationalityStr = (String) SPHelp.get(this, "country_list", "");
        try {
            JSONObject nationalityJson = new JSONObject(nationalityStr);

            mMoreArray = nationalityJson.getJSONArray("More Nationality");
            mTopArray = nationalityJson.getJSONArray("Top Nationality");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        mSv = (ScrollView) findViewById(R.id.sv);
        mLl_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        mBtn_hit_background = (Button) findViewById(R.id.btn_hit_background);
        mBtn_hit_background.setOnClickListener(this);

        ListView lv_top = (ListView) findViewById(R.id.lv_top);
        lv_top.setAdapter(new TopAdapter());

        ListView lv_more = (ListView) findViewById(R.id.lv_more);
        lv_more.setAdapter(new MoreAdapter());

        // Close button of the nationality panel, distinct from the record delete button above.
        this.btn_delete = (ImageButton) findViewById(R.id.btn_delete);
        this.btn_delete.setOnClickListener(this);
        ll_account_addtraveler_birth.setOnClickListener(this);
        ll_account_addtraveler_issue.setOnClickListener(this);
        ll_account_addtraveler_expiry.setOnClickListener(this);

        Spinner sp_account_addtraveler_type = (Spinner)findViewById(R.id.sp_account_addtraveler_type);
        // Positions 0 to 3 match the cases of the listener below. Position 0 labels the number
        // field as a passport number, and the other three label it as an ID number.
        list.add("Passport");
        list.add("Mainland Travel Permit for HK/Macau Residents");
        list.add("Mainland Travel Permit for Taiwan Residents");
        list.add("Chinese ID Card");
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.item_spinner_add_traveler_content,list);
        adapter.setDropDownViewResource(R.layout.item_spinner_add_traveler_menu);
        sp_account_addtraveler_type.setAdapter(adapter);
        sp_account_addtraveler_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch(position){
                    case 0:
                        tv_account_addtraveler_number.setText("Passport No.:");
                        break;
                    case 1:
                        tv_account_addtraveler_number.setText("ID No.:");
                        break;
                    case 2:
                        tv_account_addtraveler_number.setText("ID No.:");
                        break;
                    case 3:
                        tv_account_addtraveler_number.setText("ID No.:");
                        break;
                    default:
                        break;
                }
                // passportType keeps the label text, not the position, and stays null until the
                // spinner reports a selection.
                passportType = adapter.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner sp_account_addtraveler_gender = (Spinner)findViewById(R.id.sp_account_addtraveler_gender);
        // The placeholder at position 0 becomes the gender value too; the save check treats it
        // like an empty gender.
        list_gender.add("Gender");
        list_gender.add("Male");
        list_gender.add("Female");
        final ArrayAdapter<String> adapter_gender = new ArrayAdapter<String>(this,R.layout.item_spinner_add_traveler_content,list_gender);
        adapter_gender.setDropDownViewResource(R.layout.item_spinner_add_traveler_menu);
        sp_account_addtraveler_gender.setAdapter(adapter_gender);
        sp_account_addtraveler_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                gender = adapter_gender.getItem(position);
            }
        });

        isPhotoGot = false;

        // The array is loaded before the intent is read because the "who" index below points into
        // it.
        jsonArray = loadTraveler();
        // The external cache is used when external storage is mounted or built in, and the
        // internal cache otherwise. openCamera tests the same condition before it passes an output
        // URI to the camera.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            passportPath = getExternalCacheDir() + "/passport/";
        } else {
            passportPath = getCacheDir().getPath() + "/passport/";
        }

        if(getIntent()!=null){
            // A missing "who" extra gives -1, meaning a new traveler. A missing "requestCode"
            // gives 10, which is also the value that shows the delete button.
            mWho = getIntent().getIntExtra("who", -1);
            int requestCode = getIntent().getIntExtra("requestCode", 10);
            if (requestCode == 10) {
                btn_delete.setVisibility(View.VISIBLE);
            }
            if(mWho!=-1){
                try {
                    // getJSONObject and getString throw JSONException for an index out of range or
                    // a missing key. The catch below then leaves the form filled only up to the
                    // failing field.
                    JSONObject json = jsonArray.getJSONObject(mWho);
                    et_account_addtraveler_surname.setText(json.getString("surname"));
                    et_account_addtraveler_givenName.setText(json.getString("givenName"));
                    passport = json.getString("passport");
                    // The photo path is rebuilt from the passport number rather than read from the
                    // record.
                    passportFile = passportPath + passport + ".jpg";
                    et_account_addtraveler_passport.setText(passport);
                    travellerType = json.getInt("travellerType");
                    isSelected = json.getBoolean("isSelected");
                    isPhotoGot = json.getBoolean("isPhotoGot");

                    // indexOf maps the stored gender back to a spinner position; a value not in
                    // list_gender gives -1.
                    sp_account_addtraveler_gender.setSelection((list_gender.indexOf(json.getString("gender"))));
                    tv_nationality.setText(json.getString("nationality"));
                    tv_account_addtraveler_birthday.setText(json.getString("birthday"));
                    tv_account_addtraveler_issueday.setText(json.getString("issueday"));
                    tv_account_addtraveler_expiryday.setText(json.getString("expiryday"));

                    // Only the child case restyles the buttons here. For type 0 the buttons keep
                    // the look they had at inflation.
                    if (travellerType == 1) {
                        btn_adult.setTextColor(UiUtils.getColor(R.color.orange));
                        btn_child.setTextColor(UiUtils.getColor(R.color.white));
                        btn_adult.setBackgroundResource(R.drawable.bg_white_round_left_5dp_line);
                        btn_child.setBackgroundResource(R.drawable.bg_orange_round_right_5dp);
                    }
                    // A stored photo flag locks the upload text and shows the file. Without the
                    // flag, any file left at the derived path is deleted, such as one kept after
                    // removal through the photo popup, and the upload text is enabled again.
                    if (isPhotoGot) {
                        cannotUpload();
                        showImage();
                    } else {
                        File file = new File(passportFile);
                        if (file.exists()) {
                            file.delete();
                        }
                        canUpload();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The upload text gets its listener only when there is no photo. canUpload and
        // cannotUpload set or clear it later.
        if (!isPhotoGot) {
            tv_account_addtraveler_upload.setOnClickListener(this);
        }

        // Both popups are built here, before any click can show them.
        initUploadPopupWindow();
        initPhotoPopupWindow();
    }

    /**
     * Rows of the "Top Nationality" list. Tapping a row copies the name into tv_nationality and
     * closes the panel through outBottom.
     */
    private class TopAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTopArray.length();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position, not the name. getView reads names from mTopArray by
            // position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered. Otherwise the holder stored
            // in the recycled view's tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(AccountAddTraveler.this, R.layout.item_bottom_list, null);
                holder.tv = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                holder.tv.setText(mTopArray.getString(position));
                // A new listener is attached on every bind so that it captures the position this
                // recycled view now shows.
                holder.tv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            tv_nationality.setText(mTopArray.getString(position));

                            // The background and panel are hidden before outBottom, the same order
                            // the close button uses. outBottom flips flag back, since it was set
                            // true when the panel opened.
                            mBtn_hit_background.setVisibility(View.GONE);
                            mLl_bottom.setVisibility(View.GONE);
                            outBottom(AccountAddTraveler.this, mLl_bottom);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Rows of the "More Nationality" list, with the same binding and tap handling as TopAdapter
     * but reading mMoreArray.
     */
    private class MoreAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMoreArray.length();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(AccountAddTraveler.this, R.layout.item_bottom_list, null);
                holder.tv = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                holder.tv.setText(mMoreArray.getString(position));
                holder.tv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            tv_nationality.setText(mMoreArray.getString(position));

                            mBtn_hit_background.setVisibility(View.GONE);
                            mLl_bottom.setVisibility(View.GONE);
                            outBottom(AccountAddTraveler.this, mLl_bottom);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Caches the row's text view in the row tag so getView skips findViewById on recycled rows.
     */
    private class ViewHolder {
        private TextView tv;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;

            case R.id.iv_account_addtraveler_passport:
                popupPhoto();
                break;

            case R.id.tv_account_addtraveler_upload:
                // Only surname, given name and number are checked here, and the number only for
                // type 0. The photo record built after the camera uses little more than these.
                surname = et_account_addtraveler_surname.getText().toString().trim();
                givenName = et_account_addtraveler_givenName.getText().toString().trim();
                passport = et_account_addtraveler_passport.getText().toString().trim();
                if (TextUtils.isEmpty(surname)) {
                    MyToast.showShort(this, "Please fill in the traveler's surname.");
                } else if (TextUtils.isEmpty(givenName)) {
                    MyToast.showShort(this, "Please fill in the traveler's given name.");
                } else if (TextUtils.isEmpty(passport) && travellerType == 0) {
                    MyToast.showShort(this, "Please fill in the passport no.");
                } else {
                    // These values go into the "traveler" preferences so the camera branch of
                    // onActivityResult can rebuild a new traveler's record. openCamera adds
                    // "passportFile" to the same preferences.
                    SharedPreferences sp = getSharedPreferences("traveler", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("surname", surname);
                    editor.putString("givenName", givenName);
                    editor.putString("passport", passport);
                    editor.putInt("travellerType", travellerType);
                    editor.putBoolean("isSelected", isSelected);
                    editor.putString("passportType", passportType);
                    editor.putBoolean("isModified", isModified);
                    editor.apply();
                    // The upload popup opens only after read permission is granted, or at once on
                    // devices below API 23.
                    requestReadExternalPermission();
                }
                break;

            case R.id.btn_adult:
                travellerType = 0;
                btn_adult.setTextColor(UiUtils.getColor(R.color.white));
                btn_adult.setBackgroundResource(R.drawable.bg_orange_round_left_5dp);
                btn_child.setBackgroundResource(R.drawable.bg_white_round_right_5dp_line);
                btn_child.setTextColor(UiUtils.getColor(R.color.orange));
                tv_account_notice.setText(R.string._1_travelers_full_names_must_be_exactly_the_same_as_what_they_appear_on_passports_with_same_sequence_no_abbreviation_and_omission_of_any_part_2_for_hong_kong_macau_taiwan_residents_only_mainland_travel_permit_can_be_used_for_bookings_and_the_names_should_be_in_chinese_character_3_for_mainland_chinese_residents_only_chinese_id_can_be_used_and_the_names_should_be_in_chinese_character_4_other_passengers_should_use_passports);
                break;

            case R.id.btn_child:
                travellerType = 1;
                btn_adult.setTextColor(UiUtils.getColor(R.color.orange));
                btn_child.setTextColor(UiUtils.getColor(R.color.white));
                btn_adult.setBackgroundResource(R.drawable.bg_white_round_left_5dp_line);
                btn_child.setBackgroundResource(R.drawable.bg_orange_round_right_5dp);
                tv_account_notice.setText(R.string.child_between_the_height_of_120cm_3_9_feet_and_150cm_4_9_feet_accompanied_by_adult_can_buy_ticket_with_child_fare_);
                break;

            case R.id.bt_account_delete:
                // Copies every record except index mWho and stores the copy. With three records
                // and mWho 1, records 0 and 2 remain. With mWho -1 nothing is skipped and the list
                // is stored unchanged. The screen closes even if the store throws.
                JSONArray ja = new JSONArray();
                try {
                    if (jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (i != mWho) {
                                ja.put(jsonArray.optJSONObject(i));
                            }
                        }
                    }
                    SPHelp.remove(AccountAddTraveler.this, "travelerInfos");
                    SPHelp.set(AccountAddTraveler.this, "travelerInfos", ja.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
                break;

            case R.id.bt_account_addtraveler_save:
                // Save reads every field again, including the date texts filled by the date
                // listeners. The checks run in form order, and the first failure shows its message
                // and stops.
                surname = et_account_addtraveler_surname.getText().toString().trim();
                givenName = et_account_addtraveler_givenName.getText().toString().trim();
                passport = et_account_addtraveler_passport.getText().toString().trim();
                nationality = tv_nationality.getText().toString().trim();
                birthday = tv_account_addtraveler_birthday.getText().toString().trim();
                issueday = tv_account_addtraveler_issueday.getText().toString().trim();
                expiryday = tv_account_addtraveler_expiryday.getText().toString().trim();
                if (TextUtils.isEmpty(surname)) {
                    MyToast.showShort(this, "Please fill in the traveler's surname.");
                } else if (TextUtils.isEmpty(givenName)) {
                    MyToast.showShort(this, "Please fill in the traveler's given name.");
                } else if (TextUtils.isEmpty(gender) || gender.equals("Gender")) {
                    MyToast.showShort(this, "Please fill in the gender.");
                } else if (TextUtils.isEmpty(passport) && travellerType == 0) {
                    MyToast.showShort(this, "Please fill in the passport no.");
                } else if (TextUtils.isEmpty(nationality)) {
                    MyToast.showShort(this, "Please fill in the nationality.");
                } else if (TextUtils.isEmpty(birthday)) {
                    MyToast.showShort(this, "Please fill in the birth date.");
                } else if (TextUtils.isEmpty(issueday)) {
                    MyToast.showShort(this, "Please fill in the passport issue date.");
                } else if (TextUtils.isEmpty(expiryday)) {
                    MyToast.showShort(this, "Please fill in the passport expiry date.");
                } else {
                    // The item has no "passportFile" key. onCreate derives the path from the
                    // passport number when the record is opened again.
                    JSONObject item = new JSONObject();
                    try {
                        item.put("title", "");
                        item.put("surname", surname);
                        item.put("givenName", givenName);
                        item.put("passport", passport);
                        item.put("travellerType", travellerType);
                        item.put("isSelected", isSelected);
                        item.put("isPhotoGot", isPhotoGot);
                        item.put("passportType", passportType);

                        item.put("gender", gender);
                        item.put("nationality", nationality);
                        item.put("birthday", birthday);
                        item.put("issueday", issueday);
                        item.put("expiryday", expiryday);
                        int requestCode = getIntent().getIntExtra("requestCode", 10);
                        // For requestCode 100 with a photo taken or deleted, the record was stored
                        // then, so it is replaced by passport number with the whole form.
                        if (requestCode == 100) {
                            if (isPhotoGot || isModified) {
                                if (modifyTraveler(item)) {
                                    // finish runs only when the store succeeds. A duplicate
                                    // passport number keeps the form open with the toast shown.
                                    finish();
                                }
                            } else if (setTraveler(item)) {
                                finish();
                            }
                        } else {
                            // Here a missing "who" defaults to 0, unlike the -1 used in onCreate,
                            // so the record at index 0 is replaced. With an empty stored list,
                            // setTraveler(item, who) stores an empty list.
                            mWho = getIntent().getIntExtra("who", 0);
                            if (setTraveler(item, mWho)) {
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.ll_account_addtraveler_birth:
                // The dialog opens on today. After it is built, the same calendar is moved back
                // 100 years for the lower bound, so birth dates run from that day 100 years ago up
                // to calendar_now.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(this, birthDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 100);
                dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
                dialog.getDatePicker().setMaxDate(calendar_now.getTimeInMillis());

                dialog.show();
                break;

            case R.id.ll_account_addtraveler_issue:
                Calendar calendar_issue = Calendar.getInstance();
                DatePickerDialog issueDateDialog = new DatePickerDialog(this, issueDateSetListener, calendar_issue.get(Calendar.YEAR), calendar_issue.get(Calendar.MONTH), calendar_issue.get(Calendar.DAY_OF_MONTH));
                // Issue dates run from the same day 20 years back up to calendar_now.
                calendar_issue.set(Calendar.YEAR, calendar_issue.get(Calendar.YEAR) - 20);
                issueDateDialog.getDatePicker().setMinDate(calendar_issue.getTimeInMillis());
                issueDateDialog.getDatePicker().setMaxDate(calendar_now.getTimeInMillis());
                issueDateDialog.show();
                break;

            case R.id.ll_account_addtraveler_expiry:
                Calendar calendar_expiry = Calendar.getInstance();
                DatePickerDialog expiryDateDialog = new DatePickerDialog(this, expiryDateSetListener, calendar_expiry.get(Calendar.YEAR), calendar_expiry.get(Calendar.MONTH), calendar_expiry.get(Calendar.DAY_OF_MONTH));
                // Expiry dates start at the current moment and have no upper bound.
                expiryDateDialog.getDatePicker().setMinDate(calendar_expiry.getTimeInMillis());
                expiryDateDialog.show();
                break;

            case R.id.tv_nationality:
                mSv.smoothScrollTo(0, 0);
                // When the panel is closed, flag is false, so inAndOut grows the panel after it is
                // made visible. The background button shows behind it.
                mBtn_hit_background.setVisibility(View.VISIBLE);
                mLl_bottom.setVisibility(View.VISIBLE);
                inBottom(AccountAddTraveler.this, mLl_bottom);
                break;

            case R.id.btn_delete:
                // Visibility is cleared first, then outBottom runs so that flag is flipped back as
                // well.
                mBtn_hit_background.setVisibility(View.GONE);
                mLl_bottom.setVisibility(View.GONE);
                outBottom(AccountAddTraveler.this, mLl_bottom);
                break;

            default:
                break;
        }
    }

    /**
     * Copies the picked day into calendar_birthday and shows it as text. Save stores the text, not
     * the calendar.
     */
    private DatePickerDialog.OnDateSetListener birthDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    calendar_birthday.set(Calendar.YEAR, year);
                    calendar_birthday.set(Calendar.MONTH, month);
                    calendar_birthday.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // The formatter is shared by all three date listeners, and dates are rendered
                    // in the device zone, where the picked day was set.
                    birthday = simpleDateFormat.format(calendar_birthday.getTime());

                    tv_account_addtraveler_birthday.setText(birthday);
                }
            };

    /**
     * Same steps as the birth listener, for the issue date.
     */
    private DatePickerDialog.OnDateSetListener issueDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    calendar_issueday.set(Calendar.YEAR, year);
                    calendar_issueday.set(Calendar.MONTH, month);
                    calendar_issueday.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    issueday = simpleDateFormat.format(calendar_issueday.getTime());

                    tv_account_addtraveler_issueday.setText(issueday);
                }
            };

    /**
     * Same steps for the expiry date. Nothing here compares it with the issue date.
     */
    private DatePickerDialog.OnDateSetListener expiryDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    calendar_expiryday.set(Calendar.YEAR, year);
                    calendar_expiryday.set(Calendar.MONTH, month);
                    calendar_expiryday.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    expiryday = simpleDateFormat.format(calendar_expiryday.getTime());

                    tv_account_addtraveler_expiryday.setText(expiryday);
                }
            };

    /**
     * Format: abbreviated month, a dot, two-digit day, four-digit year and weekday name, in the
     * device locale, so stored dates are locale-dependent display text. The listeners above use it
     * only when a date is picked, after construction, so its later declaration order does not
     * matter.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault());

    /**
     * Returns the stored list, or an empty array when the key is missing, empty or not a JSON
     * array. It never returns null, so callers can index and append without checks.
     */
    public JSONArray loadTraveler() {
        JSONArray array = new JSONArray();
        try {
            String s = (String) SPHelp.get(this, "travelerInfos", "");
            if (!TextUtils.isEmpty(s)) {
                array = new JSONArray(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Appends a new traveler unless a stored record has the same passport text; an empty passport
     * text, which a child may have, is never a duplicate. The stored list is sorted with
     * JSONCompator on "travellerType", "asc". A duplicate returns false and sets canUpload false. An exception
     * returns false and leaves canUpload as it was.
     */
    private boolean setTraveler(JSONObject object) {
        try {
            if (jsonArray.length() != 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Compares against the passport field rather than reading it from object;
                    // every caller puts that same field into object.
                    if (!TextUtils.isEmpty(passport) && jsonArray.optJSONObject(i).optString("passport").equals(passport)) {
                        Toast.makeText(AccountAddTraveler.this, "Duplicated traveler information.", Toast.LENGTH_SHORT).show();
                        canUpload = false;
                        return false;
                    }
                }
            }
            // Appending to jsonArray itself keeps the in-memory copy current for later stores on
            // this screen.
            jsonArray.put(object);

            // The sort runs on a list copy. jsonArray keeps insertion order while storage gets the
            // sorted order, so indexes into jsonArray may not match the stored order.
            List<JSONObject> ja = new ArrayList<JSONObject>();
            for (int i = 0; i < jsonArray.length(); i++) {
                ja.add(jsonArray.optJSONObject(i));
            }
            Collections.sort(ja, new JSONCompator("travellerType", "asc"));
            JSONArray temp = new JSONArray();
            for (int i = 0; i < ja.size(); i++) {
                temp.put(ja.get(i));
            }
            SPHelp.remove(this, "travelerInfos");
            SPHelp.set(this, "travelerInfos", temp.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        canUpload = true;
        return true;
    }

    /**
     * Replaces each record whose passport text equals the object's, keeps the rest, then sorts by
     * travellerType and stores the result. With passports [A, B] and an object for A, the result
     * is [object, B]. If nothing matches, the object is not added and true is still returned.
     * Records with equal passport text, including empty ones, are all replaced.
     */
    private boolean modifyTraveler(JSONObject object) {
        try {
            JSONArray ja = new JSONArray();
            if (jsonArray.length() != 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.optJSONObject(i);
                    if (!obj.optString("passport").equals(object.optString("passport"))) {
                        ja.put(obj);
                    } else {
                        ja.put(object);
                    }
                }
            }
            // jsonArray takes the unsorted result, and storage takes the sorted one.
            jsonArray = ja;

            List<JSONObject> ja2 = new ArrayList<JSONObject>();
            for (int i = 0; i < jsonArray.length(); i++) {
                ja2.add(jsonArray.optJSONObject(i));
            }
            Collections.sort(ja2, new JSONCompator("travellerType", "asc"));
            JSONArray temp = new JSONArray();
            for (int i = 0; i < ja2.size(); i++) {
                temp.put(ja2.get(i));
            }
            SPHelp.remove(this, "travelerInfos");
            SPHelp.set(this, "travelerInfos", temp.toString());
        } catch (Exception e) {
            e.printStackTrace();
            canUpload = false;
            return false;
        }
        canUpload = true;
        return true;
    }

    /**
     * Writes object at index who after checking that no other record has the same non-empty
     * passport text. Order is kept and no sort runs: with four records and who 2, only position 2
     * changes. An index outside the list replaces nothing and does not add object. jsonArray
     * itself is not reassigned.
     */
    private boolean setTraveler(JSONObject object, int who) {
        JSONArray ja = new JSONArray();
        try {
            if (jsonArray.length() != 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (i != who) {
                        if (!TextUtils.isEmpty(passport) && jsonArray.optJSONObject(i).optString("passport").equals(passport)) {
                            Toast.makeText(AccountAddTraveler.this, "Duplicated traveler information.", Toast.LENGTH_SHORT).show();
                            canUpload = false;
                            return false;
                        }
                    }
                }
                // The new list is built only after the whole duplicate check has passed, so a
                // duplicate leaves storage untouched.
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (i == who) {
                        ja.put(object);
                    } else {
                        ja.put(jsonArray.optJSONObject(i));
                    }
                }
            }
            SPHelp.remove(this, "travelerInfos");
            SPHelp.set(this, "travelerInfos", ja.toString());
        } catch (Exception e) {
            e.printStackTrace();
            canUpload = false;
            return false;
        }
        canUpload = true;
        return true;
    }

    /**
     * Builds the upload popup once. "Take" goes through the camera permission to openCamera, and
     * "pick" starts the gallery picker, whose result returns with REQUEST_CODE_PICK_IMAGE. Each
     * choice dismisses the popup first.
     */
    private void initUploadPopupWindow() {
        if (popupWindowUpload == null) {
            View view = View.inflate(this, R.layout.popwindow_upload, null);
            TextView tv_pop_upload_take = (TextView) view.findViewById(R.id.tv_pop_upload_take);
            TextView tv_pop_upload_pick = (TextView) view.findViewById(R.id.tv_pop_upload_pick);

            tv_pop_upload_take.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupWindowUpload.dismiss();
                    requestCameraPermission();
                }
            });

            tv_pop_upload_pick.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupWindowUpload.dismiss();
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
                }
            });

            popupWindowUpload = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // measure(0, 0) passes unspecified specs, which gives the content's natural size
            // before the popup is shown; popupUpload needs that size to center the window.
            view.measure(0, 0);
            popupUploadWidth = view.getMeasuredWidth();
            popupUploadHeight = view.getMeasuredHeight();
        }
        // This popup is focusable and outside-touchable, unlike the photo popup below.
        popupWindowUpload.setFocusable(true);
        popupWindowUpload.setOutsideTouchable(true);
    }

    /**
     * Builds the popup with delete, preview and cancel items, shown when the passport preview is
     * tapped. It is neither focusable nor outside-touchable and goes away through its items'
     * dismiss calls.
     */
    private void initPhotoPopupWindow() {
        if (popupWindowPhoto == null) {
            View view = View.inflate(this, R.layout.popwindow_passport, null);
            TextView tv_pop_passport_delete = (TextView) view.findViewById(R.id.tv_pop_passport_delete);
            TextView tv_pop_passport_preview = (TextView) view.findViewById(R.id.tv_pop_passport_preview);
            TextView tv_pop_passport_cancel = (TextView) view.findViewById(R.id.tv_pop_passport_cancel);

            tv_pop_passport_delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Set first so that later stores on this screen replace by passport number.
                    // For a new traveler it also sends the branch below to modifyTraveler.
                    isModified = true;

                    // An opened record is edited in place: the object taken from jsonArray is
                    // changed directly and written back at its index. The popup stays open if that
                    // store fails. The file on disk is not deleted here; onCreate removes it when
                    // the record is opened again without the photo flag, and openCamera recreates
                    // it.
                    if (mWho != -1) {
                        JSONObject object = jsonArray.optJSONObject(mWho);
                        try {
                            object.put("isPhotoGot", false);
                            object.put("passportFile", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (setTraveler(object, mWho)) {
                            popupWindowPhoto.dismiss();
                            canUpload();
                        }
                    } else {
                        // A new traveler's record is rebuilt from the fields copied at the upload
                        // click or restored after the camera, with the photo flag cleared.
                        JSONObject object = new JSONObject();
                        try {
                            object.put("title", "");
                            object.put("surname", surname);
                            object.put("givenName", givenName);
                            object.put("passport", passport);
                            object.put("travellerType", travellerType);
                            object.put("isSelected", isSelected);
                            object.put("isPhotoGot", false);
                            object.put("passportType", passportType);
                            object.put("passportFile", "");
                            popupWindowPhoto.dismiss();
                            if (isModified) {
                                if (modifyTraveler(object)) {
                                    canUpload();
                                }
                            } else if (setTraveler(object)) {
                                canUpload();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
            tv_pop_passport_preview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupWindowPhoto.dismiss();
                    Intent intent = new Intent(AccountAddTraveler.this, PassportDetail.class);
                    intent.putExtra("path", passportFile);
                    startActivity(intent);
                }
            });
            tv_pop_passport_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupWindowPhoto.dismiss();
                }
            });
            popupWindowPhoto = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.measure(0, 0);
        }
        popupWindowPhoto.setFocusable(false);
        popupWindowPhoto.setOutsideTouchable(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            // A null data intent is ignored. A picked image is decoded at full size and passed to
            // saveImage, which stores and uploads it.
            if (data != null) {
                Uri uri = data.getData();
                try {
                    Bitmap bmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                    saveImage(bmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_CODE_CAPTURE_CAMERA) {
            if (data != null && data.hasExtra("data")) {
                // With no content URI, the camera returns only a thumbnail bitmap in the "data"
                // extra. That thumbnail is what gets saved and shown. Otherwise the photo is read
                // back from passportFile below, whether or not an empty intent came back.
                if (data.getData() == null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        Bitmap bmp = (Bitmap) bundle.get("data");
                        if (bmp != null) {
                            saveImage(bmp);
                            iv_account_addtraveler_passport.setImageBitmap(bmp);
                        }
                    }
                }
            } else if (resultCode != RESULT_CANCELED) {
                // For a new traveler the fields come from the "traveler" preferences written on
                // the upload click and in openCamera, so they are present even if this activity
                // was recreated while the camera ran. The record is then replaced by passport
                // number or appended, as in saveImage.
                if (mWho == -1) {
                    try {
                        isPhotoGot = true;
                        SharedPreferences sp = getSharedPreferences("traveler", MODE_PRIVATE);
                        surname = sp.getString("surname", "");
                        givenName = sp.getString("givenName", "");
                        passport = sp.getString("passport", "");
                        travellerType = sp.getInt("travellerType", 0);
                        isSelected = sp.getBoolean("isSelected", false);
                        passportType = sp.getString("passportType", "");
                        passportFile = sp.getString("passportFile", "");
                        isModified = sp.getBoolean("isModified", false);

                        JSONObject object = new JSONObject();
                        object.put("title", "");
                        object.put("surname", surname);
                        object.put("givenName", givenName);
                        object.put("passport", passport);
                        object.put("travellerType", travellerType);
                        object.put("isSelected", isSelected);
                        object.put("isPhotoGot", isPhotoGot);
                        object.put("passportType", passportType);
                        object.put("passportFile", passportFile);
                        if (isModified) {
                            if (modifyTraveler(object)) {
                                cannotUpload();
                                showImage();
                            }
                        } else if (setTraveler(object)) {
                            cannotUpload();
                            showImage();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // For an opened record the stored object is flagged and given its path, then
                    // written back at index mWho. The path again follows passport + ".jpg".
                    JSONObject object = jsonArray.optJSONObject(mWho);
                    try {
                        object.put("isPhotoGot", true);
                        passportFile = passportPath + passport + ".jpg";
                        object.put("passportFile", passportFile);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (setTraveler(object, mWho)) {
                        cannotUpload();
                        showImage();
                    }
                }
                // The upload body pairs the passport number with the text form of the decoded
                // file. It is sent only when the store just above succeeded; a duplicate leaves
                // canUpload false.
                try {
                    JSONObject json = new JSONObject();
                    json.put("PassportNo", passport);
                    Bitmap bmp = BitmapFactory.decodeFile(passportFile);
                    json.put("PassportImage", Tools.Bitmap2String(bmp));
                    if (canUpload) {
                        uploadPassport(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the bitmap as a quality-50 JPEG to the derived path, overwriting any earlier file,
     * and marks the photo as present. It then stores a record and uploads if that store succeeded.
     * The record written here has no gender, nationality or date keys; only the form save adds
     * them.
     */
    private void saveImage(Bitmap bmp) {
        try {
            passportFile = passportPath + passport + ".jpg";

            File pathFile = new File(passportPath);
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            File file = new File(passportFile);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            bos.flush();
            bos.close();

            isPhotoGot = true;

            JSONObject object = new JSONObject();
            object.put("title", "");
            object.put("surname", surname);
            object.put("givenName", givenName);
            object.put("passport", passport);
            object.put("travellerType", travellerType);
            object.put("isSelected", isSelected);
            object.put("isPhotoGot", isPhotoGot);
            object.put("passportType", passportType);
            object.put("passportFile", passportFile);

            // The store rule mirrors the form save. Code 100 appends or replaces by passport
            // number depending on isModified; any other code replaces the record at "who", which
            // defaults to 0.
            int requestCode = getIntent().getIntExtra("requestCode", 10);
            if (requestCode == 100) {
                if (isModified) {
                    if (modifyTraveler(object)) {
                        cannotUpload();
                        showImage();
                    }
                } else if (setTraveler(object)) {
                    cannotUpload();
                    showImage();
                }
            } else {
                mWho = getIntent().getIntExtra("who", 0);
                if (setTraveler(object, mWho)) {
                    cannotUpload();
                    showImage();
                }
            }

            JSONObject json = new JSONObject();
            json.put("PassportNo", passport);
            // Unlike the camera branch, this upload uses the bitmap as received, not the
            // quality-50 file.
            json.put("PassportImage", Tools.Bitmap2String(bmp));
            if (canUpload) {
                uploadPassport(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!bmp.isRecycled()) {
                System.gc();
            }
        }
    }

    /*
     * Get permissions
     */
    private void requestReadExternalPermission() {
        // Runtime permissions start at API 23; below that the permission is granted at install and
        // the popup opens at once. When the permission is not granted and no rationale is due,
        // which covers both the first request and a refusal with "don't ask again", the system
        // request is made. Otherwise a dialog offers the app settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkReadExternalPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (checkReadExternalPermission == PackageManager.PERMISSION_GRANTED) {
                popupUpload();
            } else {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_READ_EXTERNAL_PERMISSION);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permission denied");
                    builder.setMessage("Click OK to grant permission, or click Cancel to exit");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A "package" URI with this app's package name opens the app's own
                            // details page.
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        } else {
            popupUpload();
        }
    }

    /**
     * Same flow as the read permission, ending in openCamera. The reply to the request arrives
     * with REQUEST_CODE_CAMREA_PERMISSION.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            if (checkCameraPermission == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMREA_PERMISSION);
                } else {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                    builder2.setTitle("Permission denied");
                    builder2.setMessage("Click OK to grant permission, or click Cancel to exit");
                    builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    });
                    builder2.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder2.show();
                }
            }
        } else {
            openCamera();
        }
    }

    //callback of permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied request ends here with no message, and the upload flow stops until the user
        // taps again.
        switch (requestCode) {
            case REQUEST_CODE_READ_EXTERNAL_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    popupUpload();
                }
                break;
            case REQUEST_CODE_CAMREA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                break;
        }
    }

    /**
     * Prepares an empty file at the derived path and starts the camera with that file as its
     * output. The path is saved under "passportFile" in the "traveler" preferences first, because
     * the camera branch of onActivityResult reads it from there for a new traveler.
     */
    private void openCamera() {
        final File passportpath = new File(passportPath);
        passportFile = passportPath + passport + ".jpg";
        SharedPreferences sp = getSharedPreferences("traveler", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("passportFile", passportFile);
        editor.apply();
        if (!passportpath.exists()) {
            try {
                passportpath.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        File file = new File(passportFile);
        // An existing file is deleted and created again so the camera writes into a fresh empty
        // file. A failed create is only printed.
        if (file.exists()) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri = null;
        // From API 24, passing a file URI to another app raises FileUriExposedException, so the
        // FileProvider authority is used there. Older versions pass the plain file URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            imageUri = FileProvider.getUriForFile(this, "com.dalnevio.chinatrainsV2.Provider.GenericFileProvider", new File(passportFile));
        } else {
            imageUri = Uri.fromFile(new File(passportFile));
        }
        // Without EXTRA_OUTPUT the camera returns only a thumbnail in the "data" extra, which
        // onActivityResult saves through saveImage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        }
        startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMERA);
    }

    /**
     * Centers the popup on the upload text: x is the text's left edge plus half its width minus
     * half the popup width, and y works the same way. A text at x 100 that is 200 wide, with a
     * popup 120 wide, gives x = 100 + 100 - 60 = 140.
     */
    private void popupUpload() {
        int[] location = new int[2];
        tv_account_addtraveler_upload.getLocationOnScreen(location);
        popupWindowUpload.showAtLocation(tv_account_addtraveler_upload, Gravity.NO_GRAVITY, location[0] + tv_account_addtraveler_upload.getWidth() / 2 - popupUploadWidth / 2,
                location[1] - popupUploadHeight / 2 + tv_account_addtraveler_upload.getHeight() / 2);
    }

    private void popupPhoto() {
        int[] location = new int[2];
        iv_account_addtraveler_passport.getLocationOnScreen(location);
        // Gravity.CENTER with zero offsets centers the popup in the window.
        popupWindowPhoto.showAtLocation(iv_account_addtraveler_passport, Gravity.CENTER, 0, 0);
    }

    /**
     * Restores the no-photo state: black text with the orange icon, preview and size label hidden,
     * photo flag false, and the click listener set on the upload text again.
     */
    private void canUpload() {
        tv_account_addtraveler_upload.setTextColor(getResources().getColor(R.color.black));
        Drawable drawable = getResources().getDrawable(R.mipmap.icon_upload_orange);
        // setCompoundDrawables draws nothing unless bounds are set, so the bounds take the
        // drawable's minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_account_addtraveler_upload.setCompoundDrawables(drawable, null, null, null);
        ll_account_addtraveler_passport.setVisibility(View.GONE);
        iv_account_addtraveler_passport.setVisibility(View.GONE);
        tv_account_addtraveler_picName.setVisibility(View.GONE);
        tv_account_addtraveler_picName.setText("");
        isPhotoGot = false;
        tv_account_addtraveler_upload.setOnClickListener(this);
    }

    /**
     * Locks uploading once a photo exists: gray text and icon, preview and size shown, click
     * listener removed, photo flag true. It must run after passportFile is set, because the size
     * label reads that file.
     */
    private void cannotUpload() {
        tv_account_addtraveler_upload.setTextColor(getResources().getColor(R.color.gray));
        Drawable drawable = getResources().getDrawable(R.mipmap.icon_upload_gray);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_account_addtraveler_upload.setCompoundDrawables(drawable, null, null, null);
        ll_account_addtraveler_passport.setVisibility(View.VISIBLE);
        iv_account_addtraveler_passport.setVisibility(View.VISIBLE);
        tv_account_addtraveler_picName.setVisibility(View.VISIBLE);
        File file = new File(passportFile);
        long fileSize = file.length();
        // Integer division rounds down to whole kilobytes: a 51,300-byte file shows "50KB", and a
        // missing file has length 0 and shows "0KB".
        tv_account_addtraveler_picName.setText(fileSize / 1024 + "KB");
        tv_account_addtraveler_upload.setOnClickListener(null);
        isPhotoGot = true;
    }

    /**
     * Decodes the photo in two passes. The first reads only its dimensions, and the second decodes
     * a reduced copy for the preview.
     */
    private void showImage() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(passportFile, opts);
        // The sample size is the shorter side divided by 100 and truncated, or 2 when that side is
        // 100 or less. A 1200 x 1600 photo gives 12, and a side of 150 gives 1.5, truncated to 1,
        // a full-size decode. The decoder may round the value down to a power of two.
        int minLen = Math.min(opts.outHeight, opts.outWidth);
        int sampleSize = 2;
        if (minLen > 100) {
            float ssr = (float) minLen / 100.0f;
            sampleSize = (int) ssr;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sampleSize;
        Bitmap bmp = BitmapFactory.decodeFile(passportFile, opts);
        iv_account_addtraveler_passport.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv_account_addtraveler_passport.setImageBitmap(bmp);
    }

    /**
     * Wraps the JSON text in a SOAP 1.2 envelope whose Upload element carries the JSON as the text
     * of BookInfo, with the XML serializer escaping it as character data. The request is then
     * posted off the main thread through UploadPassport. Any failure while building the envelope
     * is only printed and nothing is sent.
     */
    private void uploadPassport(JSONObject json) {
        try {
            String url = "https://service.vendor.example/webservice/orders/PhotoUpload.asmx?op=Upload";
            ByteArrayOutputStream get_stream = new ByteArrayOutputStream();
            // 创建xmlpull初始化
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(get_stream, "utf-8");// 输出流

            serializer.startDocument("utf-8", null);// 开始文档
            // 开始元素
            serializer.startTag(null, "soap12:Envelope");// 名称空间，元素名称
            serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");// 名称空间
            serializer.attribute(null, "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");// 名称空间
            serializer.attribute(null, "xmlns:soap12", "http://www.w3.org/2003/05/soap-envelope");// 名称空间
            serializer.startTag(null, "soap12:Body");
            serializer.startTag(null, "Upload");
            serializer.attribute(null, "xmlns", "http://tempuri.org/");
            serializer.startTag(null, "BookInfo");
            serializer.text(json.toString());
            serializer.endTag(null, "BookInfo");
            serializer.endTag(null, "Upload");
            serializer.endTag(null, "soap12:Body");
            serializer.endTag(null, "soap12:Envelope");
            // 结束元素
            serializer.endDocument();// 结束文档
            get_stream.flush();
            UploadPassport up = new UploadPassport();
            // The task receives the URL first and the XML second, and doInBackground reads them in
            // that order.
            up.execute(url, get_stream.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the envelope and reports failure as a long toast. The loading overlay is shown in
     * onPreExecute and hidden in onPostExecute, both on the main thread.
     */
    private class UploadPassport extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            mloading.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                URL url = new URL(param[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                conn.setRequestProperty("SOAPAction", "http://tempuri.org/Upload");
                // Content-Length counts UTF-8 bytes, the same encoding used for the body below, so
                // multi-byte characters are counted correctly.
                conn.setRequestProperty("Content-Length", "" + param[1].getBytes("UTF-8").length);
                conn.setDoOutput(true);
                byte[] xmlbyte = param[1].getBytes("UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(xmlbyte);
                os.flush();
                os.close();
                int responseCode = conn.getResponseCode();

                String responseStr = null;
                // The body is read only for 200 or 301. HTTP 500 becomes the marker
                // "SERVERCODE500", any other code becomes null, and both count as failure in
                // onPostExecute.
                if (responseCode == HttpURLConnection.HTTP_OK
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                    InputStream inputStream = conn.getInputStream();
                    // 如果返回值正常，数据在网络中是以流的形式得到服务端返回的数据
                    responseStr = Tools.InputStreamToString(inputStream);
                }
                conn.disconnect();
                return responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR ? "SERVERCODE500" : responseStr;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String str) {
            mloading.setVisibility(View.GONE);
            if (str == null || str.equals("SERVERCODE500")) {
                MyToast.showLong(AccountAddTraveler.this, "Upload failed");
            } else {
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new ByteArrayInputStream(str.getBytes()), "utf-8");
                    int eventType = parser.getEventType();// 拿到第一个事件
                    // Every UploadResult element found overwrites this value, so the last one in
                    // the reply is used.
                    String UploadResult = null;
                    while (eventType != XmlPullParser.END_DOCUMENT)// 判断节点什么时候结束
                    {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:// 拿到标签
                                String name = parser.getName();
                                if ("UploadResult".equals(name)) {
                                    UploadResult = parser.nextText();
                                }
                                break;
                        }

                        eventType = parser.next();// 拿到下一个标签
                    }
                    // The failure toast shows only when a result is present and differs from
                    // "success". A reply without UploadResult shows nothing, and a parse error is
                    // only printed.
                    if (UploadResult != null && !UploadResult.equals("success")) {
                        MyToast.showLong(AccountAddTraveler.this, "Upload failed");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.onPostExecute(str);
        }
    }

    /**
     * inBottom and outBottom ignore both arguments and call the same toggle, so the direction
     * comes from flag, not from which of the two is called.
     */
    private void inBottom(Context context, View view) {
        inAndOut();
    }

    private void outBottom(Context context, View view) {
        inAndOut();
    }

    /**
     * Animates the panel's layout height over 600 ms, from 0 to its measured height when flag was
     * false and back to 0 when it was true, and flips flag each time. The height is measured on
     * every call. The panel's layout params are cast to RelativeLayout.LayoutParams, so its parent
     * must be a RelativeLayout.
     */
    private void inAndOut() {
        final ValueAnimator animator;
        int measureHeight = 0;
        if (flag) { // 准备隐藏
            measureHeight = Tools.getMeasureHeight(mLl_bottom);
            flag = false;
            mLl_bottom.getMeasuredHeight();
            animator = ValueAnimator.ofInt(measureHeight, 0);
        } else { // 准备显示
            flag = true;
            measureHeight = Tools.getMeasureHeight(mLl_bottom);
            animator = ValueAnimator.ofInt(0, measureHeight);
        }

        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLl_bottom.getLayoutParams();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated height into the shared params and applies them
                // again so the panel lays out at that height.
                int height = (Integer) animation.getAnimatedValue();
                layoutParams.height = height;
                mLl_bottom.setLayoutParams(layoutParams);
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int height = (Integer) animation.getAnimatedValue();
                layoutParams.height = height;
                mLl_bottom.setLayoutParams(layoutParams);
            }
        });
        animator.setDuration(600);
        animator.start();
    }
}
