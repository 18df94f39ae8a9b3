/*
 * Shows the trains found between two stations on one date, starting from a JSON search response
 * passed in the Intent, in a pull-to-refresh list whose rows expand to show seat classes with
 * prices and a book button. The field jsonArrayResponse is the list's model: onCreate fills it,
 * getTrainInfo replaces it when the user pulls to refresh or steps to the previous or next day,
 * and the filter and sort handlers in onClick swap in derived arrays before notifying the adapter.
 * The date arrows are ignored while a request started by them or by a pull refresh is pending.
 * Booking reads orderDateTime, tips and the cart snapshot, all reloaded in each onResume. It then
 * adds the chosen train and seat to the cart in shared preferences and opens the booking form.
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
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.global.MyApplication;
import com.dalnevio.chinatrainsV2.utils.HttpUtils;
import com.dalnevio.chinatrainsV2.utils.MyToast;
import com.dalnevio.chinatrainsV2.utils.SPHelp;
import com.dalnevio.chinatrainsV2.utils.Tools;
import com.dalnevio.chinatrainsV2.utils.Urls;
import com.dalnevio.chinatrainsV2.view.MyTextView;
import com.dalnevio.chinatrainsV2.view.OnRefreshListener;
import com.dalnevio.chinatrainsV2.view.RefreshListView;
import com.dalnevio.chinatrainsV2.view.WiperSwitch;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener for every view wired in onCreate and the WiperSwitch's
 * change listener, which only records the choice in isGD.
 */
public class SearchResult extends Activity implements View.OnClickListener, WiperSwitch.OnChangedListener {
	private TextView tv_search_result_null,tv_search_result_header,tv_result;
	private LinearLayout mLoading;
	/**
	 * departureDate holds the date shown in the header, in the text form the Tools date helpers
	 * take; responseData keeps the raw "Trains" string of the latest parsed response so the filter
	 * can start again from the unfiltered list; orderDateTime and tips stay null until
	 * getOrderDateTimeResult gets a response.
	 */
	private String departureStation, arrivalStation, departureDate, orderDateTime, tips, responseData,note;
	/**
	 * jsonArrayResponse is read directly by both adapters and is replaced, not edited, by fetch,
	 * filter and sort; jsonArrayShopping is the cart as loaded in the last onResume and is used
	 * only for the duplicate check.
	 */
	private JSONArray jsonArrayResponse,jsonArrayShopping;
	private RefreshListView lv_search_result;
	private MyAdapter myAdapter;
	/**
	 * isCanRefresh is false while a date request is pending; isHKtrip and hasYupiao come from the
	 * response and choose how seat rows are drawn and booked; isGD mirrors the switch and takes
	 * effect only when Done is pressed.
	 */
	private boolean isCanRefresh, isHKtrip, isGD, hasYupiao;
	private WiperSwitch ws_search_result;
	private MyTextView tv_search_result_note;
	private Button bt_search_result_clear, bt_search_result_done;
	private LinearLayout ll_search_result_title, ll_search_result_sortby, ll_search_result_filter, ll_search_result, ll_search_result_gray;
	private View view_search_result;
	/**
	 * The four period boxes are passed to Tools.GetPeriod in this order when Done is pressed.
	 */
	private CheckBox cb_search_result_0006, cb_search_result_0612, cb_search_result_1218, cb_search_result_1824;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		// The status bar colour can only be set from API 21 on, so older devices keep the default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.setStatusBarColor(getResources().getColor(R.color.orange));
		}
		MyApplication.instance.addActivity(this);
		// The setting is stored as text, so parseBoolean gives false for the default "false" and
		// for anything other than "true"; when it is true, "number" is overwritten with "15" each
		// time this screen opens.
		boolean openTiming = Boolean.parseBoolean(Tools.get(SearchResult.this, "open", "false"));
		if (openTiming) {
			Tools.set(SearchResult.this, "number", "15");
		}
		ImageButton ib_back = (ImageButton) findViewById(R.id.ib_back);
		Button bt_addTrain = (Button) findViewById(R.id.bt_addTrain);
		tv_result = (TextView) findViewById(R.id.tv_result);
		TextView tv_title_content = (TextView) findViewById(R.id.tv_title_content);
		mLoading = (LinearLayout) findViewById(R.id.loading);
		ImageView iv_search_result_left = (ImageView) findViewById(R.id.iv_search_result_left);
		ImageView iv_search_result_right = (ImageView) findViewById(R.id.iv_search_result_right);
		tv_search_result_header = (TextView) findViewById(R.id.tv_search_result_header);
		tv_search_result_note = (MyTextView) findViewById(R.id.tv_search_result_note);
		ll_search_result_title = (LinearLayout) findViewById(R.id.ll_search_result_title);
		view_search_result = findViewById(R.id.view_search_result);
		lv_search_result = (RefreshListView) findViewById(R.id.lv_search_result);
		tv_search_result_null = (TextView) findViewById(R.id.tv_search_result_null);
		TextView tv_search_result_departureTime = (TextView) findViewById(R.id.tv_search_result_departureTime);
		TextView tv_search_result_arrivalTime = (TextView) findViewById(R.id.tv_search_result_arrivalTime);
		TextView tv_search_result_travelTime = (TextView) findViewById(R.id.tv_search_result_travelTime);
		ll_search_result_gray = (LinearLayout) findViewById(R.id.ll_search_result_gray);
		ll_search_result = (LinearLayout) findViewById(R.id.ll_search_result);
		ll_search_result_sortby = (LinearLayout) findViewById(R.id.ll_search_result_sortby);
		ll_search_result_filter = (LinearLayout) findViewById(R.id.ll_search_result_filter);
		RelativeLayout rl_search_result_filter = (RelativeLayout) findViewById(R.id.rl_search_result_filter);
		RelativeLayout rl_search_result_sortby = (RelativeLayout) findViewById(R.id.rl_search_result_sortby);
		Button bt_search_result_cancel = (Button) findViewById(R.id.bt_search_result_cancel);
		bt_search_result_clear = (Button) findViewById(R.id.bt_search_result_clear);
		bt_search_result_done = (Button) findViewById(R.id.bt_search_result_done);
		ws_search_result = (WiperSwitch) findViewById(R.id.ws_search_result);
		cb_search_result_0006 = (CheckBox) findViewById(R.id.cb_search_result_0006);
		cb_search_result_0612 = (CheckBox) findViewById(R.id.cb_search_result_0612);
		cb_search_result_1218 = (CheckBox) findViewById(R.id.cb_search_result_1218);
		cb_search_result_1824 = (CheckBox) findViewById(R.id.cb_search_result_1824);

		// All four extras come from the launching screen; the station names are later concatenated
		// into the query URLs as they are.
		Intent intent = getIntent();
		departureStation = intent.getStringExtra("departureStation");
		arrivalStation = intent.getStringExtra("arrivalStation");
		departureDate = intent.getStringExtra("departureDate");
		String response = intent.getStringExtra("response");
		tv_title_content.setText(departureStation + " - " + arrivalStation);
		bt_addTrain.setVisibility(View.INVISIBLE);
		tv_search_result_header.setText(departureDate);
		// "Trains" holds a JSON array encoded as a string, so it is read with optString and parsed
		// a second time; the other keys use opt* getters, which give "" or false when a key is
		// missing.
		try {
			JSONObject jsonObject = new JSONObject(response);
			responseData = jsonObject.optString("Trains");
			note = jsonObject.optString("note");
			hasYupiao = jsonObject.optBoolean("hasYupiao");
			isHKtrip = jsonObject.optBoolean("isHKtrip");
			// An empty note hides the note view, so no blank line is left above the list.
			if (note == null || note.equals("")) {
				tv_search_result_note.setVisibility(View.GONE);
			} else {
				tv_search_result_note.setVisibility(View.VISIBLE);
				tv_search_result_note.setText(note);
			}
			jsonArrayResponse = new JSONArray(responseData);
			if (jsonArrayResponse.length() > 0) {
				// Each train gets isExpanded = false so every row starts collapsed; the row click
				// handler later toggles this flag on the same object.
				for (int i = 0; i < jsonArrayResponse.length(); i++) {
					JSONObject jsonObjectTrain = jsonArrayResponse.optJSONObject(i);
					jsonObjectTrain.put("isExpanded", false);
					jsonArrayResponse.put(i, jsonObjectTrain);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The date arrows work only while this flag is true.
		isCanRefresh = true;
		myAdapter = new MyAdapter(SearchResult.this, R.layout.search_resultlist);
		// 设置下拉刷新监听器
		lv_search_result.SetIsLoadingMore(true);
		lv_search_result.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onDownPullRefresh() {
				// Clearing the flag blocks the date arrows until getTrainInfo's callback sets it
				// back.
				isCanRefresh = false;
				// 正在刷新时回调方法
				new AsyncTask<Void, Void, Void>() {
					// 后台执行
					@Override
					protected Void doInBackground(Void... voids) {
						// The two-second wait runs on a background thread; onPostExecute then runs
						// on the main thread, where starting the request and hiding the header
						// view are allowed.
						SystemClock.sleep(2000);
						return null;
					}

					// 执行完后背执行
					@Override
					protected void onPostExecute(Void v) {
						// The same day is fetched again: both date arguments are departureDate, so
						// the header stays on that day whether the request succeeds or fails.
						String departureDateNew = Tools.FormatDepartureDate(departureDate);
						String url = "https://www.rail-booking.example/china-trains/train.ashx?" +
								"queryDate=" + departureDateNew + "&from_Station=" + departureStation + "&to_station=" + arrivalStation;
						getTrainInfo(url, departureDate, departureDate);
						// The header is hidden as soon as the request starts; the loading view
						// covers the wait for the response.
						lv_search_result.hideHeaderView();// 隐藏头布局
					}
				}.execute();
			}

			@Override
			public void onLoadingMore() {
				// 隐藏底部布局
				lv_search_result.hideFooterView();
			}
		});
		// The adapter is set after the refresh listener, so the first getCount call sees the array
		// parsed above.
		lv_search_result.setAdapter(myAdapter);

		ib_back.setOnClickListener(this);
		iv_search_result_left.setOnClickListener(this);
		iv_search_result_right.setOnClickListener(this);
		rl_search_result_filter.setOnClickListener(this);
		rl_search_result_sortby.setOnClickListener(this);
		ll_search_result_gray.setOnClickListener(this);
		bt_search_result_cancel.setOnClickListener(this);
		bt_search_result_clear.setOnClickListener(this);
		bt_search_result_done.setOnClickListener(this);
		ws_search_result.setOnChangedListener(this);
		tv_search_result_departureTime.setOnClickListener(this);// 出发时间排序监听器
		tv_search_result_arrivalTime.setOnClickListener(this);// 到达时间排序监听器
		tv_search_result_travelTime.setOnClickListener(this);// 旅行时间排序监听器
	}

	/**
	 * 获取最早预订时间与提示
	 */
	private void getOrderDateTimeResult(String url) {
		// A null result or a body that does not parse leaves orderDateTime and tips at their
		// previous values, which are null before any response has arrived.
		HttpUtils.doGetAsyn(url, new HttpUtils.CallBack() {
			@Override
			public void onRequestComplete(String result) {
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						orderDateTime = jsonObject.optString("minOrderDateTime");
						tips = jsonObject.optString("tips");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Back closes the results; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled only by this branch.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MyApplication.instance.removeActivity(this);
			finish();
		}
		// Returning true for Back stops the default handling from running after finish(); any
		// other key is passed to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * 按钮监听器
	 */
	@Override
	public void onClick(View v) {
		// Every clickable view registered in onCreate is dispatched here by its id.
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			MyApplication.instance.removeActivity(this);
			break;
		case R.id.iv_search_result_left:
			// The previous day is offered only when Tools.IsPast says the shown date is not past.
			// The header text is read back into departureDate, and the new day is passed only as
			// the success date, so the header moves only if the response parses.
			if (isCanRefresh && !Tools.IsPast(departureDate)) {
				isCanRefresh = false;
				departureDate = tv_search_result_header.getText().toString();
				String ydate = Tools.GetDayLast(departureDate);
				String ydate_cp = Tools.FormatDepartureDate(ydate);
				String url_left = "https://www.rail-booking.example/china-trains/train.ashx?" +
						"queryDate=" + ydate_cp + "&from_Station=" + departureStation + "&to_station=" + arrivalStation;
				getTrainInfo(url_left, departureDate, ydate);
			}
			break;
		case R.id.iv_search_result_right:
			// The next day has no date check, and the same success and failure rule as the left
			// arrow applies.
			if (isCanRefresh) {
				isCanRefresh = false;
				departureDate = tv_search_result_header.getText().toString();
				String mdate = Tools.GetDayNext(departureDate);
				String mdate_cp = Tools.FormatDepartureDate(mdate);
				String url_right = "https://www.rail-booking.example/china-trains/train.ashx?" +
						"queryDate=" + mdate_cp + "&from_Station=" + departureStation + "&to_station=" + arrivalStation;
				getTrainInfo(url_right, departureDate, mdate);
			}
			break;
		// Tapping the gray overlay closes both panels, exactly like Cancel.
		case R.id.ll_search_result_gray:
			ll_search_result_gray.setVisibility(View.GONE);
			ll_search_result.setVisibility(View.GONE);
			ll_search_result_filter.setVisibility(View.GONE);
			ll_search_result_sortby.setVisibility(View.GONE);
			break;
		// The filter panel shows Clear and Done; the sort panel hides them because a sort applies
		// as soon as its label is tapped.
		case R.id.rl_search_result_filter:
			ll_search_result_gray.setVisibility(View.VISIBLE);
			bt_search_result_clear.setVisibility(View.VISIBLE);
			bt_search_result_done.setVisibility(View.VISIBLE);
			ll_search_result.setVisibility(View.VISIBLE);
			ll_search_result_filter.setVisibility(View.VISIBLE);
			ll_search_result_sortby.setVisibility(View.GONE);
			break;
		case R.id.rl_search_result_sortby:
			ll_search_result_gray.setVisibility(View.VISIBLE);
			bt_search_result_clear.setVisibility(View.GONE);
			bt_search_result_done.setVisibility(View.GONE);
			ll_search_result.setVisibility(View.VISIBLE);
			ll_search_result_filter.setVisibility(View.GONE);
			ll_search_result_sortby.setVisibility(View.VISIBLE);
			break;
		case R.id.bt_search_result_cancel:
			ll_search_result_gray.setVisibility(View.GONE);
			ll_search_result.setVisibility(View.GONE);
			ll_search_result_filter.setVisibility(View.GONE);
			ll_search_result_sortby.setVisibility(View.GONE);
			break;
		case R.id.bt_search_result_clear:
			// Clear only resets the controls and isGD; the list keeps its current filter until
			// Done is pressed.
			ws_search_result.setChecked(false);
			cb_search_result_0006.setChecked(false);
			cb_search_result_0612.setChecked(false);
			cb_search_result_1218.setChecked(false);
			cb_search_result_1824.setChecked(false);
			isGD = false;
			break;
		case R.id.bt_search_result_done:
			ll_search_result_gray.setVisibility(View.GONE);
			ll_search_result.setVisibility(View.GONE);
			ll_search_result_filter.setVisibility(View.GONE);
			ll_search_result_sortby.setVisibility(View.GONE);
			lv_search_result.setClickable(true);
			// The list is rebuilt from the raw responseData string, which drops earlier filters,
			// sort order and isExpanded flags, then G/D and the periods are applied.
			try {
				jsonArrayResponse = new JSONArray(responseData);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// G/D is applied first, then the periods. If no period box is checked, GetPeriod is
			// skipped, so trains from every period stay in the list.
			if (isGD) {
				jsonArrayResponse = Tools.GetGDOnly(jsonArrayResponse);
			}
			boolean cb_0006 = cb_search_result_0006.isChecked();
			boolean cb_0612 = cb_search_result_0612.isChecked();
			boolean cb_1218 = cb_search_result_1218.isChecked();
			boolean cb_1824 = cb_search_result_1824.isChecked();
			if (cb_0006 || cb_0612 || cb_1218 || cb_1824) {
				jsonArrayResponse = Tools.GetPeriod(jsonArrayResponse, cb_0006, cb_0612, cb_1218, cb_1824);
			}
			myAdapter.notifyDataSetChanged();
			// The count label is set again here because the array was replaced after the last
			// getCount.
			tv_result.setText("Results: " + jsonArrayResponse.length());
			break;
		case R.id.tv_search_result_departureTime:
			ll_search_result_gray.setVisibility(View.GONE);
			ll_search_result.setVisibility(View.GONE);
			ll_search_result_filter.setVisibility(View.GONE);
			ll_search_result_sortby.setVisibility(View.GONE);
			// Sorting works on the current array, so a filter applied by Done stays in place until
			// Done rebuilds the list from responseData.
			jsonArrayResponse = Tools.SortJsonArrayBy(jsonArrayResponse, "DepTime", "asc");
			myAdapter.notifyDataSetChanged();
			break;
		case R.id.tv_search_result_arrivalTime:
			ll_search_result_gray.setVisibility(View.GONE);
			ll_search_result.setVisibility(View.GONE);
			ll_search_result_filter.setVisibility(View.GONE);
			ll_search_result_sortby.setVisibility(View.GONE);
			jsonArrayResponse = Tools.SortJsonArrayBy(jsonArrayResponse, "ArrTime", "asc");
			myAdapter.notifyDataSetChanged();
			break;
		case R.id.tv_search_result_travelTime:
			ll_search_result_gray.setVisibility(View.GONE);
			ll_search_result.setVisibility(View.GONE);
			ll_search_result_filter.setVisibility(View.GONE);
			ll_search_result_sortby.setVisibility(View.GONE);
			jsonArrayResponse = Tools.SortJsonArrayBy(jsonArrayResponse, "TravelTime", "asc");
			myAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * 利用OkHttp获取火车信息
	 */
	private void getTrainInfo(String url, final String departureDate, final String departureDateNew) {
		// departureDate is the date to put back in the header on failure; departureDateNew is the
		// date to show once the response parses. The empty-result text is hidden while loading so
		// it does not show over the spinner.
		mLoading.setVisibility(View.VISIBLE);
		tv_search_result_null.setVisibility(View.INVISIBLE);
		// Connect, write and read each allow 60000 ms, that is 60 seconds.
		OkHttpUtils
				.get()
				.url(url)
				.build()
				.connTimeOut(60000)
				.writeTimeOut(60000)
				.readTimeOut(60000)
				.execute(
						new StringCallback() {
							@Override
							public void onResponse(String response, int id) {
								Log.e("Debug", response);
								mLoading.setVisibility(View.GONE);
								// The arrows are enabled again before parsing, so they still work
								// after an empty or unreadable body.
								isCanRefresh = true;
								// An empty or unreadable body leaves the current list and header
								// unchanged.
								if (!TextUtils.isEmpty(response)) {
									try {
										JSONObject jsonObject = new JSONObject(response);// 实例化JSONObject对象
										responseData = jsonObject.optString("Trains");
										isHKtrip = jsonObject.optBoolean("isHKtrip");
										note = jsonObject.optString("note");
										// Unlike onCreate, the new trains get no isExpanded key;
										// optBoolean then gives false, so their rows still start
										// collapsed. hasYupiao is not read here and keeps the
										// value from the Intent's response.
										jsonArrayResponse = new JSONArray(responseData);
										myAdapter.notifyDataSetChanged();
										// The header and the departureDate field change to the new
										// date only after "Trains" parses successfully.
										tv_search_result_header.setText(departureDateNew);
										SearchResult.this.departureDate = departureDateNew;
										if (note == null || note.equals("")) {
											tv_search_result_note.setVisibility(View.GONE);
										} else {
											tv_search_result_note.setVisibility(View.VISIBLE);
											tv_search_result_note.setText(note);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

							@Override
							public void onError(Call call, Exception e, int id) {
								MyToast.showShort(SearchResult.this,"Network requests failed.");
								mLoading.setVisibility(View.GONE);
								isCanRefresh = true;
								// For the arrows the field departureDate has already been set to
								// the old header text in onClick, so putting that text back leaves
								// the header and the field in step.
								tv_search_result_header.setText(departureDate);
							}
						});
	}

	/**
	 * Fetches the prices of a train and opens SearchTrainDetail with the date in the header.
	 */
	private void getTrainDetail(final JSONObject jsonObject) {
		// The price URL is Urls.PRICE followed by TrainNo, FromStop and ToStop joined by "/"; the
		// price body is passed on unparsed.
		mLoading.setVisibility(View.VISIBLE);
		OkHttpUtils.get()
				.url(Urls.PRICE + jsonObject.optString("TrainNo") + "/" + jsonObject.optString("FromStop") + "/" + jsonObject.optString("ToStop"))
				.build()
				.execute(new StringCallback() {
					@Override
					public void onResponse(String response, int id) {
						// The detail screen opens on any response, even an empty one, and takes
						// the date shown in the header when the response arrives.
						mLoading.setVisibility(View.GONE);
						Intent intent = new Intent(SearchResult.this, SearchTrainDetail.class);
						intent.putExtra("trainInfo", jsonObject.toString());
						intent.putExtra("priceInfo", response);
						intent.putExtra("departureDate", tv_search_result_header.getText().toString());
						startActivity(intent);
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						MyToast.showShort(SearchResult.this, "Network requests failed.");
						mLoading.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * 监听器回调方法
	 */
	@Override
	public void OnChanged(WiperSwitch ws, boolean isGD) {
		// Only the flag is stored; the list is filtered again only when Done is pressed.
		this.isGD = isGD;
	}

	/**
	 * 每次 返回 到 该页面都会重新加载数据（购物车）
	 */
	@Override
	protected void onResume() {
		// Both are reloaded on every return to this screen, so a train added to the cart by the
		// booking form is counted by the duplicate check and a newer earliest booking time is
		// used.
		jsonArrayShopping = loadShoppingCart();
		getOrderDateTimeResult("http://service.rail-booking.example/appTrain/orderDateTime/");
		super.onResume();
	}

	/**
	 * 更新数据
	 */
	private void updateData(int position, JSONObject jsonObject) {
		// position indexes the current jsonArrayResponse; the object at that index has already
		// been changed by the caller, and notifyDataSetChanged rebinds all visible rows so the new
		// isExpanded value is drawn.
		try {
			jsonArrayResponse.put(position, jsonObject);
			myAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取购物车信息
	 */
	private JSONArray loadShoppingCart() {
		// A missing key or an empty string gives an empty array, and text that does not parse also
		// gives an empty array because the exception leaves the first assignment in place.
		JSONArray jsonArray = new JSONArray();
		try {
			String shoppingCart = (String) SPHelp.get(SearchResult.this, "shoppingCart", "");
			if (!TextUtils.isEmpty(shoppingCart)) {
				jsonArray = new JSONArray(shoppingCart);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	/**
	 * 判断购物车中是否存在此车
	 */
	private boolean isInShoppingCart(JSONObject jsonObjectBookingTrain) {
		// A cart entry matches only when all eight fields are equal as strings; a missing key
		// reads as "" on both sides. The seat name is not compared, so another seat class on the
		// same train, stops, date and times still counts as the same trip.
		for (int i = 0; i < jsonArrayShopping.length(); i++) {
			JSONObject jsonObject = jsonArrayShopping.optJSONObject(i);
			if (jsonObjectBookingTrain.optString("TrainNo").equals(jsonObject.optString("TrainNo"))
					&& jsonObjectBookingTrain.optString("FromStop").equals(jsonObject.optString("FromStop"))
					&& jsonObjectBookingTrain.optString("ToStop").equals(jsonObject.optString("ToStop"))
					&& jsonObjectBookingTrain.optString("departureDate").equals(jsonObject.optString("departureDate"))
					&& jsonObjectBookingTrain.optString("arrivalDate").equals(jsonObject.optString("arrivalDate"))
					&& jsonObjectBookingTrain.optString("DepTime").equals(jsonObject.optString("DepTime"))
					&& jsonObjectBookingTrain.optString("ArrTime").equals(jsonObject.optString("ArrTime"))
					&& jsonObjectBookingTrain.optString("TravelTime").equals(jsonObject.optString("TravelTime"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 写入购物车信息
	 */
	public void setShoppingCart(JSONObject jsonObject) {
		try {
			// 获得配置文件
			SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
			String shoppingCart = sp.getString("shoppingCart", "");// 获得原有数据
			JSONArray jsonArray = new JSONArray();// 实例化JSONArray对象
			if (!TextUtils.isEmpty(shoppingCart)) {
				jsonArray = new JSONArray(shoppingCart);// 实例化JSONArray对象
			}
			jsonArray.put(jsonObject);// 添加数据
			JSONArray jsonArraySort = Tools.SortJsonArrayBy(jsonArray, "departureDate", "asc");// 排序
			// 加入配置文件
			SharedPreferences.Editor editor = sp.edit();
			editor.remove("shoppingCart");
			editor.putString("shoppingCart", jsonArraySort.toString());
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 主要 adapter
	 */
	private class MyAdapter extends BaseAdapter {
		/**
		 * Binds one row per train in jsonArrayResponse; each row holds its own RecyclerView of
		 * seat classes.
		 */
		private int resource;
		private LayoutInflater layoutInflater;

		MyAdapter(Context context, int resource) {
			this.layoutInflater = LayoutInflater.from(context);
			this.resource = resource;
		}

		@Override
		public int getCount() {
			// getCount also switches between the empty text and the column header and updates the
			// result count, so every notifyDataSetChanged refreshes these views too.
			if (jsonArrayResponse.length() == 0) {
				tv_search_result_null.setVisibility(View.VISIBLE);
				ll_search_result_title.setVisibility(View.GONE);
				view_search_result.setVisibility(View.GONE);
			} else {
				tv_search_result_null.setVisibility(View.GONE);
				ll_search_result_title.setVisibility(View.VISIBLE);
				view_search_result.setVisibility(View.VISIBLE);
			}
			tv_result.setText("Results: " + jsonArrayResponse.length());
			return jsonArrayResponse.length();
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
		public View getView(final int parentPosition, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			// A new row layout is inflated and its views are looked up only when there is no
			// recycled view; a recycled view keeps its holder in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(resource, parent, false);
				holder.tv_search_resultlist_trainNo = (TextView) convertView.findViewById(R.id.tv_search_resultlist_trainNo);// 找到tv_search_resultlist_trainNo
				holder.tv_search_resultlist_travelTime = (TextView) convertView.findViewById(R.id.tv_search_resultlist_travelTime);// 找到tv_search_resultlist_travelTime
				holder.tv_search_resultlist_departureTime = (TextView) convertView.findViewById(R.id.tv_search_resultlist_departureTime);// 找到tv_search_resultlist_departureTime
				holder.tv_search_resultlist_departureStation = (TextView) convertView.findViewById(R.id.tv_search_resultlist_departureStation);// 找到tv_search_resultlist_departureStation
				holder.tv_search_resultlist_arrivalTime = (TextView) convertView.findViewById(R.id.tv_search_resultlist_arrivalTime);// 找到tv_search_resultlist_arrivalTime
				holder.tv_search_resultlist_arrivalStation = (TextView) convertView.findViewById(R.id.tv_search_resultlist_arrivalStation);// 找到tv_search_resultlist_arrivalStation
				holder.ll_search_resultlist = (LinearLayout) convertView.findViewById(R.id.ll_search_resultlist);// 找到ll_search_resultlist
				holder.ll_search_resultlist_detail = (LinearLayout) convertView.findViewById(R.id.ll_search_resultlist_detail);// 找到ll_search_resultlist_detail
				holder.rv_search_resultlist = (RecyclerView) convertView.findViewById(R.id.rv_search_resultlist);// 找到rv_search_resultlist
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				// All binding is in one try block, so if any step throws, a recycled row keeps the
				// values from the train it showed before.
				final JSONObject jsonObject = jsonArrayResponse.optJSONObject(parentPosition);// 实例化JSONObject对象
				final String trainNo = jsonObject.optString("TrainNo");// 获取TrainNo
				final String departureStation = jsonObject.optString("FromStop");// 获取departureStation
				final String arrivalStation = jsonObject.optString("ToStop");// 获取arrivalStation
				final String departureTime = jsonObject.optString("DepTime");// 获取departureTime
				// TravelTime is in minutes; for example 135 gives 135 / 60 = 2 and 135 % 60 = 15,
				// shown as "2H15M".
				final String travelTime = jsonObject.optInt("TravelTime") / 60 + "H" + jsonObject.optInt("TravelTime") % 60 + "M";// 获取travelTime
				String arrivalTime_cp;
				// Integer division by 1440 gives the day offset; for example dt 1380 plus st 120
				// is 1500, and 1500 / 1440 = 1, so "ArrTime +1" is shown, while any sum below 1440
				// shows ArrTime alone.
				int day = (jsonObject.optInt("dt") + jsonObject.optInt("st")) / (60 * 24);// 处理day
				if (day != 0) {
					arrivalTime_cp = jsonObject.optString("ArrTime") + " +" + day;
				} else {
					arrivalTime_cp = jsonObject.optString("ArrTime");
				}// 获取arrivalTime
				tv_result.setText("Results: " + jsonArrayResponse.length());// 设置tv_result

				if (arrivalTime_cp.contains("+")) {// 设置arrivalTime

					SpannableString spannableString = new SpannableString(arrivalTime_cp);// 实例化SpannableString对象
					// The span starts at the space before "+", so for "08:30 +1" only " +1" is
					// drawn at 80% size.
					spannableString.setSpan(new RelativeSizeSpan(0.8f), arrivalTime_cp.indexOf(" "), arrivalTime_cp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 处理arrivalTime_cp
					holder.tv_search_resultlist_arrivalTime.setText(spannableString);// 设置tv_search_resultlist_arrivalTime
				} else {
					holder.tv_search_resultlist_arrivalTime.setText(arrivalTime_cp);// 设置tv_search_resultlist_arrivalTime
				}
				holder.tv_search_resultlist_trainNo.setText(trainNo);// 设置tv_search_resultlist_trainNo
				SpannableString spannableString = new SpannableString(travelTime);// 实例化SpannableString对象
				spannableString.setSpan(new RelativeSizeSpan(0.9f), 0, travelTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 处理travelTime
				holder.tv_search_resultlist_travelTime.setText(spannableString);// 设置tv_search_resultlist_travelTime
				holder.tv_search_resultlist_departureTime.setText(departureTime);// 设置tv_search_resultlist_departureTime
				holder.tv_search_resultlist_departureStation.setText(departureStation);// 设置tv_search_resultlist_departureStation
				holder.tv_search_resultlist_arrivalStation.setText(arrivalStation);// 设置tv_search_resultlist_arrivalStation

				// isExpanded is captured when the row is bound, and the click handler flips this
				// captured value, which is correct because updateData rebinds the row after each
				// toggle.
				final boolean isExpanded = jsonObject.optBoolean("isExpanded");// 获取isExpanded
				if (isExpanded) {
					holder.ll_search_resultlist_detail.setVisibility(View.VISIBLE);// 如果isExpanded为true,设置ll_search_resultlist_detail可见，设置ll_search_resultlist的背景
					holder.ll_search_resultlist.setBackgroundColor(getResources().getColor(R.color.background));
				} else {
					holder.ll_search_resultlist_detail.setVisibility(View.GONE);// 如果isExpanded为false,设置ll_search_resultlist_detail不可见，设置ll_search_resultlist的背景
					holder.ll_search_resultlist.setBackgroundColor(getResources().getColor(R.color.white));
				}
				// A long press opens the train's detail with its prices.
				holder.ll_search_resultlist.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						getTrainDetail(jsonObject);
						return true;
					}
				});
				holder.ll_search_resultlist.setOnClickListener(new View.OnClickListener() {// 添加ll_search_resultlist的点击事件
					@Override
					public void onClick(View v) {
						try {
							if (isExpanded) {
								jsonObject.put("isExpanded", false);
							} else {
								jsonObject.put("isExpanded", true);
							}
							updateData(parentPosition, jsonObject);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				final JSONArray jsonArrayDetail = jsonObject.optJSONArray("PriceList");// 获取PriceList
				// A new layout manager and ChildAdapter are set on every bind, so a recycled row
				// always lists the seats of the train it now shows.
				holder.rv_search_resultlist.setLayoutManager(new LinearLayoutManager(SearchResult.this));// 设置rv_search_resultlist

				/**
				 * 内部 adapter
				 */
				class ChildAdapter extends RecyclerView.Adapter {
					private int resource;
					private LayoutInflater layoutInflater;

					ChildAdapter(Context context, int resource) {
						this.resource = resource;
						this.layoutInflater = LayoutInflater.from(context);
					}

					@Override
					public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
						// jsonObjecet is the seat entry from PriceList; jsonObject is the train it
						// belongs to.
						final JSONObject jsonObjecet = jsonArrayDetail.optJSONObject(position);
						ChildViewHolder childViewHolder = (ChildViewHolder) viewHolder;
						childViewHolder.tv_search_resultlistlist_name.setText(jsonObjecet.optString("name"));
						// The price is shown on two lines, for example "CNY500/" then "USD75".
						childViewHolder.tv_search_resultlistlist_price.setText("CNY" + jsonObjecet.optString("rmb") + "/\n" + "USD" + jsonObjecet.optString("usd"));
						final String ticket = jsonObjecet.optString("tickets");
						childViewHolder.tv_search_resultlistlist_ticket.setText(ticket + " left");
						// The button is reset to gray before any choice because seat views are
						// recycled; when canBook is false it stays gray.
						childViewHolder.tv_search_resultlistlist_book.setBackgroundResource(R.drawable.border_null_background_gray_5);// 再次添加，防止混乱
						/**
						 * 设置背景 并 判断 是否可预订
						 */
						boolean canBook = jsonObject.optBoolean("canBook");
						// Choosing the colour: HK trips hide the ticket count and are orange.
						// Otherwise an empty ticket count is orange unless the departure time has
						// passed, "0" is gray, and any other count, for example "12", is orange.
						if (canBook) {
							if (isHKtrip) {// true
								childViewHolder.tv_search_resultlistlist_ticket.setVisibility(View.GONE);
								childViewHolder.tv_search_resultlistlist_book.setBackgroundResource(R.drawable.border_null_background_orange_5);
							} else {// false
								if (ticket.equals("")) {
									if (!Tools.IsPastTime(SearchResult.this.departureDate+" "+jsonObject.optString("DepTime"))) {
										childViewHolder.tv_search_resultlistlist_book.setBackgroundResource(R.drawable.border_null_background_orange_5);// 有未预定车票，可以预订
									} else {
										childViewHolder.tv_search_resultlistlist_book.setBackgroundResource(R.drawable.border_null_background_gray_5);// 已过期车次，不能预订
									}
								} else if (ticket.equals("0")) {
									childViewHolder.tv_search_resultlistlist_book.setBackgroundResource(R.drawable.border_null_background_gray_5);// 无有效车票，不能预订
								} else {
									childViewHolder.tv_search_resultlistlist_book.setBackgroundResource(R.drawable.border_null_background_orange_5);// 有未预定车票，可以预订
								}
								// The ticket count such as "12 left" is shown only when the
								// response's hasYupiao flag is true.
								if (!hasYupiao) {
									childViewHolder.tv_search_resultlistlist_ticket.setVisibility(View.GONE);
								} else {
									childViewHolder.tv_search_resultlistlist_ticket.setVisibility(View.VISIBLE);
								}
							}
						}
						// A click listener is added only for trains with canBook set.
						if (canBook) {
							childViewHolder.tv_search_resultlistlist_book.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The header date is copied back into departureDate so the
									// checks and the cart entry use the day now on screen.
									departureDate = tv_search_result_header.getText().toString();
									if (isHKtrip) {
										// HK trips are checked with Tools.CanBook against the
										// current time in milliseconds and the departure written
										// as the formatted date, departure time and ":00"; on
										// failure the six-day message is shown and nothing is
										// stored.
										if (Tools.CanBook(System.currentTimeMillis(), Tools.FormatDepartureDate(departureDate) + " " + departureTime + ":00")) {
											try {
												// The chosen seat's name, tickets and prices are
												// copied onto the train object, which becomes the
												// cart entry. PriceList stays: the row still lists
												// its seats.
												jsonObject.put("bookTime", System.currentTimeMillis());
												jsonObject.put("departureDate", departureDate);
												jsonObject.put("arrivalDate", Tools.GetArrivalDate(departureDate, departureTime, jsonObject.optInt("TravelTime")));
												jsonObject.put("name", jsonObjecet.optString("name"));
												jsonObject.put("tickets", jsonObjecet.optString("tickets"));
												jsonObject.put("rmb", jsonObjecet.optString("rmb"));
												jsonObject.put("usd", jsonObjecet.optString("usd"));
												jsonObject.put("rmbChild", jsonObjecet.optString("rmbChild"));
												jsonObject.put("usdChild", jsonObjecet.optString("usdChild"));
												// The same values are also stored under a second set
												// of key names, so the cart entry carries both sets.
												jsonObject.put("trainNo", trainNo).put("departureStation", departureStation).put("arrivalStation", arrivalStation).put("typeName", jsonObjecet.optString("name")).put("priceCNY", jsonObjecet.optString("rmb"))
														.put("departureTime", departureTime).put("arrivalTime", jsonObject.optString("ArrTime"));
											} catch (Exception e) {
												e.printStackTrace();
											}
											// The check runs after the train object has been given
											// this booking's dates, so a trip is a duplicate only
											// on the same day; the object in jsonArrayResponse
											// keeps these keys either way.
											if (isInShoppingCart(jsonObject)) {//如果已在购物车里面
												View view = LayoutInflater.from(SearchResult.this).inflate(R.layout.search_traindetailalertdialog, parent, false);// 获得view
												AlertDialog.Builder builder = new AlertDialog.Builder(SearchResult.this);
												builder.setMessage("You have A same trip in your shopping cart.");
												builder.setView(view);// 设置view
												// The dialog's button closes it and opens the
												// booking form without adding a second copy to the
												// cart.
												final AlertDialog alertDialog = builder.show();
												Button bt_search_traindetailalertdialog = (Button) view.findViewById(R.id.bt_search_traindetailalertdialog);
												bt_search_traindetailalertdialog.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														alertDialog.dismiss();
														Intent intent = new Intent(SearchResult.this, SearchBookingForm.class);
														intent.putExtra("requestCode", 0);
														startActivity(intent);
													}
												});
											} else {
												setShoppingCart(jsonObject);
												Intent intent = new Intent(SearchResult.this, SearchBookingForm.class);
												intent.putExtra("requestCode", 0);
												startActivity(intent);
											}
										}else{
											MyToast.showLong(SearchResult.this,"Please book your tickets at least 6 days in advance.");
										}//能否预定
									} else {
										// For other trips a seat with "0" tickets or a departure
										// already past does nothing and shows no message.
										if (ticket.equals("0")) {
											return;
										}
										if (Tools.IsPastTime(SearchResult.this.departureDate + " " + jsonObject.optString("DepTime"))) {
											return;
										}
										// 检查是否满足最早可预订时间
										if (Tools.CanBook(orderDateTime, Tools.FormatDepartureDate(departureDate) + " " + departureTime + ":00") && Tools.CanBook(Tools.GetStringFormatDate(System.currentTimeMillis()), orderDateTime) || ticket.equals("")) {
											try {
												jsonObject.put("bookTime", System.currentTimeMillis());
												jsonObject.put("departureDate", departureDate);
												jsonObject.put("arrivalDate", Tools.GetArrivalDate(departureDate, departureTime, jsonObject.optInt("TravelTime")));
												jsonObject.put("name", jsonObjecet.optString("name"));
												jsonObject.put("tickets", jsonObjecet.optString("tickets"));
												jsonObject.put("rmb", jsonObjecet.optString("rmb"));
												jsonObject.put("usd", jsonObjecet.optString("usd"));
												jsonObject.put("rmbChild", jsonObjecet.optString("rmbChild"));
												jsonObject.put("usdChild", jsonObjecet.optString("usdChild"));
												jsonObject.put("trainNo", trainNo).put("departureStation", departureStation).put("arrivalStation", arrivalStation).put("typeName", jsonObjecet.optString("name")).put("priceCNY", jsonObjecet.optString("rmb"))
														.put("departureTime", departureTime).put("arrivalTime", jsonObject.optString("ArrTime"));
											} catch (Exception e) {
												e.printStackTrace();
											}
											if (isInShoppingCart(jsonObject)) {
												View view = LayoutInflater.from(SearchResult.this).inflate(R.layout.search_traindetailalertdialog, parent, false);// 获得view
												AlertDialog.Builder builder = new AlertDialog.Builder(SearchResult.this);
												builder.setMessage("You have A same trip in your shopping cart.");
												builder.setView(view);// 设置view
												final AlertDialog alertDialog = builder.show();
												Button bt_search_traindetailalertdialog = (Button) view.findViewById(R.id.bt_search_traindetailalertdialog);
												bt_search_traindetailalertdialog.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														alertDialog.dismiss();
														Intent intent = new Intent(SearchResult.this, SearchBookingForm.class);
														intent.putExtra("requestCode", 0);
														startActivity(intent);
													}
												});
											} else {
												setShoppingCart(jsonObject);
												Intent intent = new Intent(SearchResult.this, SearchBookingForm.class);
												intent.putExtra("requestCode", 0);
												startActivity(intent);
											}
										} else {
											// When the earliest-booking check fails, the tips text
											// from the server is shown instead.
											MyToast.showLong(SearchResult.this, tips);
										}
									}

								}
							});
						}
					}

					@Override
					public int getItemCount() {
						// The seat list has exactly as many rows as the train's PriceList.
						return jsonArrayDetail.length();
					}

					@Override
					public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
						// Each seat row is inflated from the layout passed to the constructor.
						return new ChildViewHolder(layoutInflater.inflate(resource, parent, false));
					}
				}
				holder.rv_search_resultlist.setAdapter(new ChildAdapter(SearchResult.this, R.layout.search_resultlistlist));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * ViewHolder
	 */
	private class ViewHolder {
		private TextView tv_search_resultlist_trainNo;
		private TextView tv_search_resultlist_travelTime;
		private TextView tv_search_resultlist_departureTime;
		private TextView tv_search_resultlist_departureStation;
		private TextView tv_search_resultlist_arrivalTime;
		private TextView tv_search_resultlist_arrivalStation;
		private LinearLayout ll_search_resultlist;
		private LinearLayout ll_search_resultlist_detail;
		private RecyclerView rv_search_resultlist;
	}

	/**
	 * ChildViewHolder
	 */
	private class ChildViewHolder extends RecyclerView.ViewHolder {
		private TextView tv_search_resultlistlist_name;
		private TextView tv_search_resultlistlist_price;
		private TextView tv_search_resultlistlist_ticket;
		private TextView tv_search_resultlistlist_book;

		ChildViewHolder(View itemView) {
			super(itemView);
			tv_search_resultlistlist_name = (TextView) itemView.findViewById(R.id.tv_search_resultlistlist_name);
			tv_search_resultlistlist_price = (TextView) itemView.findViewById(R.id.tv_search_resultlistlist_price);
			tv_search_resultlistlist_ticket = (TextView) itemView.findViewById(R.id.tv_search_resultlistlist_ticket);
			tv_search_resultlistlist_book = (TextView) itemView.findViewById(R.id.tv_search_resultlistlist_book);
		}
	}

	/**
	 * SeatViewHolder
	 */
	private class SeatViewHolder extends RecyclerView.ViewHolder {
		private TextView tv_search_result_seatlist_name;
		private TextView tv_search_result_seatlist_ticket;
		private LinearLayout ll_search_result_seatlist;

		SeatViewHolder(View itemView) {
			super(itemView);
			tv_search_result_seatlist_name = (TextView) itemView.findViewById(R.id.tv_search_result_seatlist_name);
			tv_search_result_seatlist_ticket = (TextView) itemView.findViewById(R.id.tv_search_result_seatlist_ticket);
			ll_search_result_seatlist = (LinearLayout) itemView.findViewById(R.id.ll_search_result_seatlist);
		}
	}
}
