/*
 * Builds the account screen: a titled layout of five rows that each open another screen, plus a
 * badge that counts shopping cart items. initView inflates the layout and registers the fragment
 * as the click listener for every row, and onClick maps the clicked row's id to the activity it
 * starts. Each onResume recounts the cart from the JSON array stored under "shoppingCart" in
 * preferences, so changes made on other screens show when the user comes back.
 */
package com.dalnevio.chinatrainsV2.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.activity.AccountContactInformation;
import com.dalnevio.chinatrainsV2.activity.AccountMyBookings;
import com.dalnevio.chinatrainsV2.activity.AccountSetting;
import com.dalnevio.chinatrainsV2.activity.AccountTravelerInformation;
import com.dalnevio.chinatrainsV2.activity.SearchBookingForm;
import com.dalnevio.chinatrainsV2.base.BaseFragment;
import com.dalnevio.chinatrainsV2.utils.SPHelp;

import org.json.JSONArray;

public class AccountFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout ll_account_index_myBookings;
    private LinearLayout ll_account_index_travelerInfo;
    private LinearLayout ll_account_index_contactInfo;
    private LinearLayout ll_account_index_shoppingCart;
    private LinearLayout ll_account_index_settings;
    /**
     * Cart badge, hidden when the count is "0" and otherwise showing the number.
     */
    private TextView mTv_shopping_count;


    @Override
    protected View initView() {
        View view = View.inflate(mActivity, R.layout.fragment_account, null);
        TextView tv_title_content= (TextView) view.findViewById(R.id.tv_title_content);
        tv_title_content.setText("My Account");
        mTv_shopping_count = (TextView) view.findViewById(R.id.tv_shopping_count);

        ll_account_index_myBookings = (LinearLayout) view.findViewById(R.id.ll_account_index_myBookings);
        ll_account_index_travelerInfo = (LinearLayout) view.findViewById(R.id.ll_account_index_travelerInfo);
        ll_account_index_contactInfo = (LinearLayout) view.findViewById(R.id.ll_account_index_contactInfo);
        ll_account_index_shoppingCart = (LinearLayout) view.findViewById(R.id.ll_account_index_shoppingCart);
        ll_account_index_settings = (LinearLayout) view.findViewById(R.id.ll_account_index_settings);


        // All five rows share this one listener, so onClick tells them apart by view id.
        ll_account_index_myBookings.setOnClickListener(this);
        ll_account_index_travelerInfo.setOnClickListener(this);
        ll_account_index_contactInfo.setOnClickListener(this);
        ll_account_index_shoppingCart.setOnClickListener(this);
        ll_account_index_settings.setOnClickListener(this);

        return view;
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onResume() {
        super.onResume();
        String count = getCount();
        // The string comparison works because getCount returns "0" for an empty or unreadable
        // cart; for example, a stored array of three items shows "3".
        if ("0".equals(count)) {
            mTv_shopping_count.setVisibility(View.GONE);
        } else {
            mTv_shopping_count.setText(count);
            mTv_shopping_count.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the cart size as text. The stored value must be a JSON array string. An empty value,
     * a missing key or text that fails to parse all give "0"; a parse failure is logged first.
     */
    private String getCount() {
        try {
            String shoppingCart = (String) SPHelp.get(mActivity, "shoppingCart", "");
            if (!TextUtils.isEmpty(shoppingCart)) {
                JSONArray cartItems = new JSONArray(shoppingCart);
                return "" + cartItems.length();
            }
        } catch (Exception e) {
            Log.e("SearchBookingForm error", e.getMessage());
        }
        return "0";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_account_index_myBookings:
                startActivity(new Intent(mActivity, AccountMyBookings.class));
                break;
            case R.id.ll_account_index_travelerInfo:
                // Passes "type" = 1 to AccountTravelerInformation, and the cart row below passes
                // "requestCode" = 1 to SearchBookingForm; each receiving activity decides what the
                // value means.
                Intent travelerIntent = new Intent(mActivity, AccountTravelerInformation.class);
                travelerIntent.putExtra("type", 1);
                startActivity(travelerIntent);
                break;
            case R.id.ll_account_index_contactInfo:
                startActivity(new Intent(mActivity, AccountContactInformation.class));
                break;
            case R.id.ll_account_index_shoppingCart:
                Intent shoppingCartIntent = new Intent(mActivity, SearchBookingForm.class);
                shoppingCartIntent.putExtra("requestCode", 1);
                startActivity(shoppingCartIntent);
                break;
            case R.id.ll_account_index_settings:
                startActivity(new Intent(mActivity, AccountSetting.class));
                break;
            default:
                break;
        }
    }
}
