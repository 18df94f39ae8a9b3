/*
 * Lets the user pick a station and hands it back to the calling screen through setResult, using a
 * result code equal to the incoming request code (10 for departure, 20 for arrival). Three sources
 * feed the choice: a short recent-history list built from the stored "searchHistory" JSON, an
 * autocomplete field over keys stored in preferences, and a grid of fixed city names. Autocomplete
 * and grid picks also attach a "key" looked up through SPHelp.getTrainStation, while history picks
 * carry only "station". The back button and the back key both finish with the result code and no
 * data.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.SPHelp;
import com.dalnevio.chinatrainsV2.utils.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchSelectStation extends Activity implements View.OnClickListener{
	private ListView lv_search_selectstation;
	private GridView gv_search_selectstation;
	private int requestCode;
	private int resultCode;
	private TextView tv_title_content;
	private AutoCompleteTextView actv_search_selectstation;
	/**
	 * Grid positions index this array directly, so its order is the grid's order; "Guangzhou",
	 * "Hong Kong", "Shanghai" and "Xian" appear twice and so show twice.
	 */
	private static String[] citys = new String[] { "Beijing","Shanghai","Hong Kong","Guangzhou",
			"Shenzhen","Xian","Changsha","Chengdu","Datong", "Guangzhou", "Guilin",
			"Hangzhou", "Hong Kong", "Huangshan", "Kunming", "Lijiang", "Luoyang",
			"Nanjing","Ningbo","Pingyao","Shanghai", "Suzhou", "Wuhan","Xian","Zhangjiajie"};

	/**
	 * Filled by loadHistory and read by position in both ArrayAdapterHistory and the history click
	 * handler, so both see the same three-or-fewer entries.
	 */
	private ArrayList<String> arrayListHistory = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_selectstation);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Status bar color
			Window window = getWindow();
			window.setStatusBarColor(getResources().getColor(R.color.orange));
		}

		ImageButton ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setVisibility(View.VISIBLE);
		ib_back.setOnClickListener(this);

		tv_title_content = (TextView) findViewById(R.id.tv_title_content);
		actv_search_selectstation = (AutoCompleteTextView) findViewById(R.id.actv_search_selectstation);
		gv_search_selectstation = (GridView) findViewById(R.id.gv_search_selectstation);
		lv_search_selectstation = (ListView) findViewById(R.id.lv_search_selectstation);
		// Must run after the views above are found, since it sets their title, adapters and
		// listeners.
		initSearchSelectStation();
	}

	public void initSearchSelectStation() {
		// Station names stored in preferences feed the autocomplete list
		ArrayList<String> prjList = Tools.HashMapKeyToArrayList(SPHelp.getAll(this));

		// A missing extra defaults to 10, so the screen acts as the departure picker; any value
		// other than 10 or 20 leaves the title unchanged.
		requestCode = getIntent().getIntExtra("requestCode", 10);

		if (requestCode == 10) {
			tv_title_content.setText("Departure Station");
		}
		if (requestCode == 20) {
			tv_title_content.setText("Arrival Station");
		}
		// Mirroring the request code lets the caller tell which field the answer fills: a request
		// of 20 comes back as result 20.
		resultCode = requestCode;

		// loadHistory reads requestCode to choose departure or arrival names, so requestCode has
		// to be set first.
		arrayListHistory = loadHistory();
		lv_search_selectstation.setAdapter(new ArrayAdapterHistory(this, R.layout.search_historylist));
		lv_search_selectstation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("station", arrayListHistory.get(position));
				setResult(resultCode, intent);
				finish();
			}
		});

		actv_search_selectstation.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, prjList));
		actv_search_selectstation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the field text after the dropdown choice has filled it in, rather than
				// taking the adapter item.
				String station = actv_search_selectstation.getText().toString().trim();
				Intent intent = new Intent();
				if(!TextUtils.isEmpty(station)){
					// Empty string is the fallback when no key is stored for the name.
					String key = SPHelp.getTrainStation(SearchSelectStation.this, station, "");
					intent.putExtra("key",key);
					intent.putExtra("station", station);
				}else{
					// A null intent gives the caller the result code with no extras.
					intent = null;
				}
				setResult(resultCode, intent);
				finish();
			}
		});

		gv_search_selectstation.setAdapter(new CityAdapter(this, R.layout.search_selectstationlist));
		gv_search_selectstation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String station = citys[position];
				// Only "Suzhou" is renamed before lookup and return; every other grid name is sent
				// as shown.
				if(station.equals("Suzhou")){
					station = "Suzhou [Jiangsu]";
				}
				Intent intent = new Intent();
				String key = SPHelp.getTrainStation(SearchSelectStation.this, station, "");
				intent.putExtra("key",key);
				intent.putExtra("station", station);
				setResult(resultCode, intent);
				finish();
			}
		});
		
	
	}
	
	
	/**
	 * Grid adapter over citys; getItem and getItemId return placeholders, so the click handler
	 * indexes citys itself.
	 */
	private class CityAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;
		private int resource;

		private CityAdapter(Context context, int resource) {
			this.layoutInflater = LayoutInflater.from(context);
			this.resource = resource;
		}

		@Override
		public int getCount() {
			return citys.length;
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
			// Inflates a fresh row on every call instead of reusing convertView.
			convertView = layoutInflater.inflate(resource, parent, false);
			TextView tv = (TextView) convertView.findViewById(R.id.tv_search_selectstationlist);
			tv.setText(citys[position]);

			// Each listed name is shown in bold wherever it sits, so duplicated names are bold at
			// both positions.
			if (citys[position].equals("Beijing") || citys[position].equals("Guangzhou") || citys[position].equals("Guilin") || citys[position].equals("Xian")
					|| citys[position].equals("Shanghai") || citys[position].equals("Shenzhen") || citys[position].equals("Hangzhou") || citys[position].equals("Nanjing")
					|| citys[position].equals("Suzhou") || citys[position].equals("Hong Kong")){
				tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			}
			return convertView;
		}
	}
	
	
	/**
	 * The superclass is given no list; count and rows come from the outer arrayListHistory field,
	 * so the adapter shows whatever loadHistory left there.
	 */
	private class ArrayAdapterHistory extends ArrayAdapter<String> {

		private LayoutInflater layoutInflater;
		private int resource;

		private ArrayAdapterHistory(Context context, int resource) {
			super(context, resource);
			this.layoutInflater = LayoutInflater.from(context);
			this.resource = resource;
		}

		@Override
		public int getCount() {
			return arrayListHistory.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = layoutInflater.inflate(resource, parent, false);
			TextView mTextView = (TextView) convertView.findViewById(R.id.tv_search_historylist);
			ImageView mImageView = (ImageView) convertView.findViewById(R.id.iv_search_historylist);
			try {

				mTextView.setText(arrayListHistory.get(position));
				mImageView.setVisibility(View.VISIBLE);

			} catch (Exception e) {
				Log.e("ViewHolder error", e.getMessage());
			}
			return convertView;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			setResult(resultCode, null);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Rebuilds the list from the stored JSON array sorted by "searchTime" with "dsc", taking
	 * departureStation for 10 or arrivalStation for 20, skipping repeats, and stopping at three;
	 * entries A, B, A, C, D give A, B, C. optString yields "" for a missing field, which is kept
	 * like any name. A parse error is logged and the entries added so far are returned.
	 */
	public ArrayList<String> loadHistory() {
		arrayListHistory.clear();
		try {
			String strJsnHistory = (String) SPHelp.get(this, "searchHistory","");
			if (!TextUtils.isEmpty(strJsnHistory)) {

				JSONArray arrayTemp = new JSONArray(strJsnHistory);
				JSONArray arrayHistory = Tools.SortJsonArrayBy(arrayTemp, "searchTime", "dsc");

				for (int i = 0; i < arrayHistory.length(); i++) {
					JSONObject json = arrayHistory.optJSONObject(i);
					if (requestCode == 10) {
						if (!arrayListHistory.contains(json.optString("departureStation"))) {
							if (arrayListHistory.size() < 3) {
								arrayListHistory.add(json.optString("departureStation"));
							}
						}
					}
					if (requestCode == 20) {
						if (!arrayListHistory.contains(json.optString("arrivalStation"))) {
							if (arrayListHistory.size() < 3) {
								arrayListHistory.add(json.optString("arrivalStation"));
							}
						}
					}
					
				}

			}

		} catch (Exception e) {
			Log.e("loadHistory", e.getMessage());
		}
		return arrayListHistory;
	}

	/**
	 * The back key finishes with the result code and no data; false is returned for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
			setResult(resultCode, null);
			finish();
			break;

        }
		return false;
	}
}
