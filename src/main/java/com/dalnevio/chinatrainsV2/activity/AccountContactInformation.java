/*
 * Lets the user edit one contact record, kept as a JSON string under the "contactInfo" preference
 * key, and pick a nationality from a sliding bottom panel. onCreate finds the views, fills them
 * from the saved record, then reads the nationality lists from the "country_list" preference. Two
 * adapters render those lists, and tapping a row writes the chosen name into tv_nationality and
 * closes the panel. Opening and closing the panel run the same height animation, whose direction
 * alternates on a shared boolean, so every open must be followed by a close. Saving checks the
 * fields in order and stores a new JSON object before finishing.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.MyToast;
import com.dalnevio.chinatrainsV2.utils.SPHelp;
import com.dalnevio.chinatrainsV2.utils.Tools;
import com.dalnevio.chinatrainsV2.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountContactInformation extends Activity implements View.OnClickListener {
    private EditText et_contactinfo_name;
    private TextView tv_nationality;
    private EditText et_contactinfo_email;
    private EditText et_contactinfo_phone;
    private EditText et_contactinfo_remark;
    private Button bt_contactinfo_save;
    /**
     * Holds the record last loaded or built; it is replaced on each load and on each save that
     * passes the checks.
     */
    private JSONObject jsonObject;
    private ScrollView mSv;
    /**
     * Bottom panel holding both nationality lists; inAndOut drives its height.
     */
    private LinearLayout mLl_bottom;
    /**
     * Full-screen button shown behind the panel; tapping it closes the panel the same way
     * btn_delet does.
     */
    private Button mBtn_hit_background;
    /**
     * Starts empty, so both adapters report zero rows when the country list cannot be read.
     */
    private JSONArray mMoreArray = new JSONArray();
    private JSONArray mTopArray = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_contactinformation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.orange));
        }
        TextView tv_title_content = (TextView) findViewById(R.id.tv_title_content);
        tv_title_content.setText(UiUtils.getString(R.string.traveler_information));
        ImageButton ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_back.setVisibility(View.VISIBLE);
        ib_back.setOnClickListener(this);
        bt_contactinfo_save = (Button) findViewById(R.id.bt_contactinfo_save);
        et_contactinfo_name = (EditText) findViewById(R.id.et_contactinfo_name);
        tv_nationality = (TextView) findViewById(R.id.tv_nationality);
        tv_nationality.setOnClickListener(this);
        et_contactinfo_email = (EditText) findViewById(R.id.et_contactinfo_email);
        et_contactinfo_phone = (EditText) findViewById(R.id.et_contactinfo_phone);
        et_contactinfo_remark = (EditText) findViewById(R.id.et_contactinfo_remark);
        bt_contactinfo_save.setOnClickListener(this);
        // Must run after the fields above are found, because it writes into them.
        loadContactInfo();
        // 获取国籍
        String country = (String) SPHelp.get(this, "country_list", "");
        // The stored default is an empty string, which new JSONObject rejects with a
        // JSONException, so the catch leaves both arrays empty. If "More Nationality" parses but
        // "Top Nationality" is missing, only the top list stays empty.
        try {
            JSONObject countrysObject = new JSONObject(country);
            mMoreArray = countrysObject.getJSONArray("More Nationality");
            mTopArray = countrysObject.getJSONArray("Top Nationality");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSv = (ScrollView) findViewById(R.id.sv);
        mLl_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        mBtn_hit_background = (Button) findViewById(R.id.btn_hit_background);
        mBtn_hit_background.setOnClickListener(this);
        ListView lv_top = (ListView) findViewById(R.id.lv_top);
        // The adapters read mTopArray and mMoreArray directly in getCount and getView, so they
        // show whatever the parse above assigned.
        lv_top.setAdapter(new TopAdapter());
        ListView lv_more = (ListView) findViewById(R.id.lv_more);
        lv_more.setAdapter(new MoreAdapter());
        ImageButton mIv_delet = (ImageButton) findViewById(R.id.btn_delet);
        mIv_delet.setOnClickListener(this);
    }

    /**
     * 加载用户的联系人信息
     */
    public void loadContactInfo() {
        // Nothing is filled when no record is stored. A string that is not valid JSON fails before
        // any field is set and is only logged. optString yields an empty string for a missing key,
        // so a partial record sets those fields to empty text instead of failing.
        String contactInfo = (String) SPHelp.get(AccountContactInformation.this, "contactInfo", "");
        if (!TextUtils.isEmpty(contactInfo)) {
            try {
                jsonObject = new JSONObject(contactInfo);
                et_contactinfo_name.setText(jsonObject.optString("name"));
                tv_nationality
                        .setText(jsonObject.optString("country"));
                et_contactinfo_email.setText(jsonObject.optString("email"));
                et_contactinfo_phone.setText(jsonObject.optString("phone"));
                et_contactinfo_remark.setText(jsonObject.optString("remark"));
            } catch (Exception e) {
                Log.e("loadContactInfo error", e.getMessage());
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. The panel show and hide cases must alternate, since
        // inAndOut flips its direction on every call.
        switch (v.getId()) {
            case R.id.bt_contactinfo_save:
                String name = UiUtils.getText(et_contactinfo_name);
                String nationality = UiUtils.getText(
                        tv_nationality);
                String email = UiUtils.getText(et_contactinfo_email);
                String phone = UiUtils.getText(et_contactinfo_phone);
                String remark = UiUtils.getText(et_contactinfo_remark);
                // Checks run in field order and stop at the first failure with a toast, so nothing
                // is saved and the screen stays open; remark is the only optional field.
                if (TextUtils.isEmpty(name)) {
                    MyToast.showShort(this, "Please fill in the contact name.");
                    return;
                }

                if (TextUtils.isEmpty(nationality)) {
                    MyToast.showShort(this,
                            "Please fill in the contact person's nationality.");
                    return;
                }

                // An email must be non-empty and also pass Tools.IsEmail; both failures share one
                // message.
                if (TextUtils.isEmpty(email)
                        || !Tools.IsEmail(email)) {
                    MyToast.showShort(this, "Please fill in the contact email.");
                    return;
                }

                if (TextUtils.isEmpty(phone)) {
                    MyToast.showShort(this, "Please fill in the contact phone number.");
                    return;
                }
                try {
                    // A fresh object replaces the loaded one, so keys not written here drop out of
                    // the saved record; title is always stored as an empty string.
                    jsonObject = new JSONObject();
                    jsonObject.put("title", "");
                    jsonObject.put("name", name);
                    jsonObject.put("country", nationality);
                    jsonObject.put("email", email);
                    jsonObject.put("phone", phone);
                    jsonObject.put("remark", remark);
                    // The old value is removed before the new one is written under the same key.
                    SPHelp.remove(this, "contactInfo");
                    SPHelp.set(this, "contactInfo", jsonObject.toString());
                } catch (JSONException e) {
                    Log.e("jsonobject error", e.getMessage());
                }
                // Also runs when building the JSON threw; in that case the remove above was never
                // reached and the previous record stays stored.
                finish();
                break;
            case R.id.ib_back:
                finish();
                break;
            case R.id.tv_nationality:
                // 让ScrollView滑到顶部
                mSv.smoothScrollTo(0, 0);
                // The overlay is shown with the panel, so a tap outside the lists lands on
                // btn_hit_background and closes the panel.
                mBtn_hit_background.setVisibility(View.VISIBLE);
                mLl_bottom.setVisibility(View.VISIBLE);
                inBottom(this, mLl_bottom);
                break;
            case R.id.btn_hit_background:
            case R.id.btn_delet:
                // Both the overlay and btn_delet close the panel; visibility is set to GONE before
                // the height animation starts.
                mBtn_hit_background.setVisibility(View.GONE);
                mLl_bottom.setVisibility(View.GONE);
                outBottom(this, mLl_bottom);
                break;

        }
    }

    // 从低部进来
    private void inBottom(Context context, View view) {
        inAndOut();
    }

    private void outBottom(Context context, View view) {
        inAndOut();
    }

    /**
     * Starts false, so the first inAndOut call animates open; each call flips it, so the direction
     * depends only on how many calls came before.
     */
    private boolean flag;

    private void inAndOut() {
        // Example: if Tools.getMeasureHeight reports 400 for the panel, the first call animates
        // the height from 0 to 400 and the next from 400 to 0, each over 600 ms.
        int minHeight = 0, maxHeight = 0;
        //先测量高度
        if (flag) {
            minHeight = Tools.getMeasureHeight(mLl_bottom);
            flag = !flag;
            int measuredHeight = mLl_bottom.getMeasuredHeight();
        } else {
            flag = !flag;
            maxHeight = Tools.getMeasureHeight(mLl_bottom);
        }
        //起始高度到终止高度变化处理动画
        ValueAnimator anim = ValueAnimator.ofInt(minHeight, maxHeight);
        // The params are cast to RelativeLayout.LayoutParams, so the panel must sit directly in a
        // RelativeLayout. Each animation frame writes the value into height and reapplies the
        // params, which lays the panel out again.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLl_bottom.getLayoutParams();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer animatedValue = (Integer) animation.getAnimatedValue();
                layoutParams.height = animatedValue;
                mLl_bottom.setLayoutParams(layoutParams);
            }
        });

        //底部到顶部变化处理动画
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer animatedValue = (Integer) animation.getAnimatedValue();
                layoutParams.height = animatedValue;
                mLl_bottom.setLayoutParams(layoutParams);
            }
        });

        anim.setDuration(600);
        anim.start();
    }

    /**
     * Caches a row's TextView on the row view's tag, so a recycled row skips findViewById.
     */
    private class ViewHolder {
        private TextView tv;
    }

    /**
     * Lists the entries of mTopArray as plain text rows; tapping a row picks that nationality and
     * closes the panel.
     */
    public class TopAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTopArray.length();
        }

        @Override
        public Object getItem(int position) {

            // Returns the position itself, not the array entry; the tap handlers read the name
            // from the array directly.
            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            View view;
            // A null convertView means there is no row to recycle, so a new row is inflated and
            // its holder attached; otherwise the holder comes back from the tag.
            if (convertView == null) {

                holder = new ViewHolder();
                view = View.inflate(AccountContactInformation.this, R.layout.item_bottom_list, null);
                holder.tv = (TextView) view.findViewById(R.id.text);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            try {
                holder.tv.setText(mTopArray.getString(position));
                // A new listener is set on every bind, so a recycled row picks the entry at its
                // current position, not the one it first showed.
                holder.tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The array is read again at tap time, then the panel closes along the
                            // same path the close buttons use.
                            tv_nationality.setText(mTopArray.getString(position));
                            mBtn_hit_background.setVisibility(View.GONE);
                            mLl_bottom.setVisibility(View.GONE);
                            outBottom(AccountContactInformation.this, mLl_bottom);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Binds rows and handles taps the same way as TopAdapter, but over mMoreArray.
     */
    public class MoreAdapter extends BaseAdapter {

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
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {

                holder = new ViewHolder();
                view = View.inflate(AccountContactInformation.this, R.layout.item_bottom_list, null);
                holder.tv = (TextView) view.findViewById(R.id.text);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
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
                            outBottom(AccountContactInformation.this, mLl_bottom);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }
    }
}
