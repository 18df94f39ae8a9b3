/*
 * Shows every traveler stored as a JSON array string under the "travelerInfos" preference. The
 * user can tick travelers, delete one with a long press, or open AccountAddTraveler to add or edit
 * one. onResume reloads the array each time the screen comes back, so edits made on the add screen
 * appear without a result callback. Ticking and deleting rewrite the whole array both in
 * preferences and in jsonArrayTraveler, which the adapter reads directly. The back key, the title
 * back button and the done button all go through backData, which returns only the ticked entries
 * and finishes.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.SPHelp;
import com.dalnevio.chinatrainsV2.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择乘车人界面
 *
 */
public class AccountTravelerInformation extends Activity implements OnClickListener {
	private View mFootView;
	private ListView lv_search_bookingform_traveler;
	private TravelerAdapter mTravelerAdapter;
	/**
	 * In-memory copy of the stored array. The adapter's count and rows read this field directly,
	 * so it must be replaced before notifyDataSetChanged is called.
	 */
	private JSONArray jsonArrayTraveler;// 所有的乘客信息
	/**
	 * Bar holding the add and done buttons. It is shown only while at least one traveler exists,
	 * because the empty view has its own add button.
	 */
	private LinearLayout mLl_bottom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_travelerinformation);
		// setStatusBarColor exists only from API 21, so older devices keep the default status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.setStatusBarColor(getResources().getColor(R.color.orange));

		}
		// 初始化标题
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_content);
		tvTitle.setText(UiUtils.getString(R.string.traveler_information));
		ImageButton ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibBack.setVisibility(View.VISIBLE);
		ibBack.setOnClickListener(this);
		// 初始化ListView
		lv_search_bookingform_traveler = (ListView) findViewById(R.id.lv_search_bookingform_traveler);

		// 初始化FootView
		mFootView = UiUtils.inflateView(R.layout.traveler_information_footview);
		Button btnAddTraveler = (Button) mFootView.findViewById(R.id.btn_add_traveler_foot);
		btnAddTraveler.setOnClickListener(this);
		// 添加空页面
		LinearLayout empty = (LinearLayout) findViewById(R.id.ll_empty);
		// The ListView shows this layout in place of rows while the adapter count is 0.
		lv_search_bookingform_traveler.setEmptyView(empty);
		Button btnAddTraveler1 = (Button) findViewById(R.id.btn_add_traveler_empty);
		btnAddTraveler1.setOnClickListener(this);
		// 底部的完成和添加按钮
		mLl_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
		Button btnAddTraveler2 = (Button) findViewById(R.id.btn_add_traveler);
		btnAddTraveler2.setOnClickListener(this);
		Button btnDone = (Button) findViewById(R.id.btn_done_traveler);
		btnDone.setOnClickListener(this);
	}

	protected void onResume() {
		super.onResume();

		// Reloaded on every resume because AccountAddTraveler is started without a result, so new
		// or edited travelers only show up here.
		jsonArrayTraveler = loadTraveler();

		if (jsonArrayTraveler.length() == 0) {
			mLl_bottom.setVisibility(View.GONE);
		} else {
			mLl_bottom.setVisibility(View.VISIBLE);
		}


		// A fresh adapter is built on every resume; it keeps no data of its own and reads
		// jsonArrayTraveler.
		mTravelerAdapter = new TravelerAdapter(this, R.layout.account_travelerinformationlist);

		lv_search_bookingform_traveler.setAdapter(mTravelerAdapter);
		// ListView的条目点击事件
		lv_search_bookingform_traveler.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent(AccountTravelerInformation.this, AccountAddTraveler.class);
				// The row position is passed as "who", so list order must match the order of the
				// stored array.
				intent.putExtra("who", position);
				startActivity(intent);

			}
		});

		// ListView的条目长按事件
		lv_search_bookingform_traveler.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AccountTravelerInformation.this);

				builder.setMessage("Delete this traveler?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Copies every entry except the pressed one. For example, deleting
						// position 1 of [A, B, C] stores [A, C]. The result is then reloaded so
						// that the field and the preference hold the same array.
						JSONArray array = new JSONArray();
						try {
							if (jsonArrayTraveler.length() != 0) {
								for (int i = 0; i < jsonArrayTraveler.length(); i++) {
									if (i != position) {
										JSONObject optJSONObject = jsonArrayTraveler.optJSONObject(i);
										array.put(optJSONObject);
									}
								}
							}
							SPHelp.remove(AccountTravelerInformation.this, "travelerInfos");
							SPHelp.set(AccountTravelerInformation.this, "travelerInfos", array.toString());
							jsonArrayTraveler = loadTraveler();

							if (jsonArrayTraveler.length() == 0) {
								mLl_bottom.setVisibility(View.GONE);
							} else {
								mLl_bottom.setVisibility(View.VISIBLE);
							}
							mTravelerAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							System.out.println("setTraveler error");
						}
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				}).show();

				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// The bottom-bar, footer and empty-view add buttons all open the same screen, passing 100
		// as an extra rather than as a startActivityForResult request code.
		case R.id.btn_add_traveler:
		case R.id.btn_add_traveler_foot:
		case R.id.btn_add_traveler_empty:
			// 跳转到添加界面
			Intent intent = new Intent(this, AccountAddTraveler.class);
			intent.putExtra("requestCode", 100);
			startActivity(intent);
			break;

		// Done and the title back button both return the current selection and close the screen.
		case R.id.btn_done_traveler:
		case R.id.ib_back:
			backData();
			break;
		default:
			break;
		}
	}

	public class TravelerAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		private int resource;

		public TravelerAdapter(Context context, int resource) {
			layoutInflater = LayoutInflater.from(context);
			this.resource = resource;
		}

		@Override
		public int getCount() {

			// loadTraveler never returns null, so this is 0 when no travelers are stored.
			return jsonArrayTraveler.length();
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
			ViewHolderTraveler viewHolderTraveler;
			// A new row caches its views in a holder stored as the view's tag, so recycled rows
			// skip the findViewById calls.
			if (convertView == null) {
				viewHolderTraveler = new ViewHolderTraveler();
				// 导入布局文件
				convertView = layoutInflater.inflate(resource, parent, false);
				// 初始化组件
				viewHolderTraveler.iv_type_adult = (ImageView) convertView.findViewById(R.id.iv_type_adult);
				viewHolderTraveler.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
				viewHolderTraveler.tv_surname = (TextView) convertView.findViewById(R.id.tv_surname);
				viewHolderTraveler.tv_given_names = (TextView) convertView.findViewById(R.id.tv_given_names);
				viewHolderTraveler.tv_passport_no = (TextView) convertView.findViewById(R.id.tv_passport_no);

				convertView.setTag(viewHolderTraveler);
			} else {
				viewHolderTraveler = (ViewHolderTraveler) convertView.getTag();

			}
			try {
				// optJSONObject gives null for a non-object entry. That case, or a missing
				// travellerType or isSelected key, throws and is caught below, and the row keeps
				// whatever it already showed.
				final JSONObject jsonObject = jsonArrayTraveler.optJSONObject(position);

				viewHolderTraveler.tv_surname.setText(jsonObject.optString("surname"));
				viewHolderTraveler.tv_given_names.setText(jsonObject.optString("givenName"));
				viewHolderTraveler.tv_passport_no.setText(jsonObject.optString("passport"));
				// A travellerType of 0 shows the adult icon; any other value shows the child icon.
				if (jsonObject.getInt("travellerType") == 0) {
					viewHolderTraveler.iv_type_adult.setBackgroundResource(R.mipmap.iv_adlut);
					;
				} else {
					viewHolderTraveler.iv_type_adult.setBackgroundResource(R.mipmap.iv_child);
					;
				}
				if (jsonObject.getBoolean("isSelected")) {
					viewHolderTraveler.iv_select.setBackgroundResource(R.mipmap.checked);
				} else {
					viewHolderTraveler.iv_select.setBackgroundResource(R.mipmap.uncheck);
				}
				viewHolderTraveler.iv_select.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Flips the flag on the object held inside jsonArrayTraveler, then
							// persists the whole array through setTraveler.
							jsonObject.put("isSelected", !jsonObject.optBoolean("isSelected"));

							setTraveler(jsonObject, position);
							mTravelerAdapter.notifyDataSetChanged();

						} catch (Exception e) {
							Log.e("set error", e.getMessage());
						}
					}
				});

			} catch (Exception e) {
				Log.e("HolderTraveler error", e.getMessage());
			}
			return convertView;
		}
	}

	private class ViewHolderTraveler {
		private TextView tv_surname;
		private TextView tv_given_names;
		private TextView tv_passport_no;
		private ImageView iv_select;
		private ImageView iv_type_adult;
	}

	// 加载所有的乘客信息
	private JSONArray loadTraveler() {

		// An empty preference or a parse failure leaves this empty array, so callers never receive
		// null.
		JSONArray jsonArray = new JSONArray();

		try {
			String travelerInfos = (String) SPHelp.get(this, "travelerInfos", "");
			if (!TextUtils.isEmpty(travelerInfos)) {

				jsonArray = new JSONArray(travelerInfos);
			}
		} catch (Exception e) {
			Log.e("loadTraveler error", e.getMessage());
		}

		return jsonArray;
	}

	/*
	 * 设置乘客选择信息
	 */
	public void setTraveler(JSONObject jsonObject, int position) {

		// Rebuilds the array with jsonObject at position. For example, position 2 in a 3-entry
		// array replaces the last entry, while an out-of-range position leaves the contents
		// unchanged.
		JSONArray newTrave = new JSONArray();
		for (int i = 0; i < jsonArrayTraveler.length(); i++) {
			if (i != position) {
				newTrave.put(jsonArrayTraveler.optJSONObject(i));
			} else {
				newTrave.put(jsonObject);
			}
		}

		setTraveler(newTrave);
		jsonArrayTraveler = newTrave;
		mTravelerAdapter.notifyDataSetChanged();
	}

	// 设置所有乘客信息
	private void setTraveler(JSONArray jsonArray) {

		// Every selection change also clears the "selectSeats" preference.
		SPHelp.remove(this, "travelerInfos");
		SPHelp.set(this, "travelerInfos", jsonArray.toString());
		SPHelp.remove(this, "selectSeats");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 回退建
			backData();
		}
		// For the back key, backData runs and true is returned without calling super; all other
		// keys get the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	public void onBackPressed() {
		backData();
		super.onBackPressed();
	}

	// 回退到上一界面并且处理数据
	private void backData() {

		// Keeps only entries whose isSelected is true, and a missing flag counts as false. With
		// nothing ticked, the extra is "[]".
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < jsonArrayTraveler.length(); i++) {
			JSONObject optJSONObject = jsonArrayTraveler.optJSONObject(i);
			if (optJSONObject.optBoolean("isSelected")) {
				jsonArray.put(optJSONObject);
			}
		}
		Intent intent = new Intent();
		intent.putExtra("travelerInfo", jsonArray.toString());
		// Every exit path uses result code 0; the caller tells outcomes apart only by the
		// travelerInfo extra.
		setResult(0, intent);
		finish();
	}
}
