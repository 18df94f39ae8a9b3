/*
 * Static helpers for an Android train-booking app: device and display queries, a rate-app dialog,
 * stream, map and JSON conversion, date arithmetic on the "MMM. dd, yyyy EEEE" display format, and
 * ticket pricing. Pricing runs from GetTotalPrice through GetAdult, GetChild, GetHKChildPrice and
 * GetUSD, while FormatFee, GetServiceFee and GetChildPrice apply the same route and seat rules to
 * a single ticket. Persistent state lives in shared preferences: set, get and GetHKChildPrice use
 * the private "config" file, and the cart and traveler loaders read through SPHelp. The class has
 * no fields, so its methods can be called in any order.
 */
package com.dalnevio.chinatrainsV2.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tools {

	
	/**
	 * Measures the view at its current measured width with a height capped at 1000 px and returns
	 * the resulting height. The view must already have layout params and a measured width. The
	 * WRAP_CONTENT height it writes into those params stays on the view after the call.
	 */
	public static int getMeasureHeight(View view) {
		int width = view.getMeasuredWidth();
		//cancel layout height
		view.getLayoutParams().height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		// height at most 1000px
		int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredHeight();
	}
	
	/**
	 * return the current version name
	 * 
	 * @param context
	 *            the context
	 * @return version name
	 */
	public static String getVersionName(Context context) {
		// Stays empty when the package lookup throws NameNotFoundException.
		String versionName = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * Get DeviceId
	 * 
	 * @param context
	 * @return DeviceId
	 */
	public static String getDeviceId(Context context) {
		String deviceId;
		TelephonyManager telephonyManager = 
				(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Uses the telephony id when it is non-null. Otherwise, or when the call throws (for
			// example without the phone-state permission), it falls back to the secure ANDROID_ID
			// setting.
			if (telephonyManager.getDeviceId() != null) {
				deviceId = telephonyManager.getDeviceId();
			} else {
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		} catch (Exception e) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}
	
	/**
	 * check if the network connected
	 * 
	 * @return true if network is connected, or false
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				// Returns true as soon as any network reports CONNECTED, so one live interface is
				// enough. No networks or no service gives false.
				for (NetworkInfo networkInfo : info) {
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Get phone screen width
	 * 
	 * @param context
	 * @return screen width
	 */
	public static int getScreenWidth(Context context) {
		// Reads the default display through WindowManager. GetScreenHeight instead reads the
		// resources' display metrics.
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		(manager.getDefaultDisplay()).getMetrics(dm);
		return dm.widthPixels;
	}
	
	
	public static void set(Context context,String key,String value){
		// Writes to the same private "config" file that get and GetHKChildPrice read. apply()
		// stores the value in memory at once and writes it to disk in the background.
		SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.apply();
	}
	
	public static String get(Context context,String key,String defValue){
		SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return sharedPreferences.getString(key, defValue);
	}

	/**
	 * Show the pop-up view
	 * 
	 * @param mContext
	 */
	public static void showDialog(Context mContext){
		// The rate button opens the store page, dismisses the dialog and stores "noOpen" = "true"
		// in "config". The close, no-thanks and remind-later controls only dismiss it and store
		// nothing.
		final AlertDialog mAlertDialog = new AlertDialog.Builder(mContext).create();
		View view = View.inflate(mContext, R.layout.alert_remind, null);
		ImageButton ib_close = (ImageButton) view.findViewById(R.id.ib_close);
		TextView tv_rate_it_new = (TextView) view.findViewById(R.id.tv_rate_it_new);
		TextView tv_no_thanks = (TextView) view.findViewById(R.id.tv_no_thanks);
		TextView tv_remind_me_later = (TextView) view.findViewById(R.id.tv_remind_me_later);
		ib_close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				mAlertDialog.dismiss();
			}
		});
		tv_rate_it_new.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				openGooglePaly(mContext, "https://play.google.com/store/apps/details?id=com.dalnevio.chinatrainsV2");
				mAlertDialog.dismiss();
				Tools.set(mContext, "noOpen", "true");
			}
		});
		tv_no_thanks.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				mAlertDialog.dismiss();
			}
		});
		tv_remind_me_later.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				mAlertDialog.dismiss();
			}
		});
		mAlertDialog.setCanceledOnTouchOutside(false);
		mAlertDialog.show();
		// The custom view is set on the window after show(), so it replaces the content the dialog
		// installs while showing.
		mAlertDialog.getWindow().setContentView(view);
	}
	
	private static void openGooglePaly(Context context, String url) {
		// Sends a generic VIEW intent for the URL, so the system picks whichever app handles it.
		Intent intent = new Intent();  
	   intent.setAction("android.intent.action.VIEW");    
	   Uri content_url = Uri.parse(url);   
	   intent.setData(content_url);  
	    context.startActivity(intent);
	}
	
	/**
	 * InputStream to String
	 * 
	 * @param is
	 * @return
	 */
	public static String InputStreamToString(InputStream is) {

		// readLine drops line terminators, so lines are joined with no separator: "a\nb" comes
		// back as "ab". Decoding uses the platform default charset, and the caller owns and closes
		// the stream.
		String line = "";
		if (is == null)
			return null;
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try {
			while (null != (line = br.readLine())) {
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return sb.toString();
	}
	
	public static ArrayList<String> HashMapKeyToArrayList(Map<String, String> map){
		ArrayList<String> keyList = new ArrayList<String>();
		if(null == map){
			return null;
		}
		try {
			for (Map.Entry<String, String> entry: map.entrySet()) {
				String key = entry.getKey();
				keyList.add(key);
			}
			
			// Keys come back in natural string order. Any exception during the copy or sort, for
			// example a null key, turns the whole result into null.
			Collections.sort(keyList);
			
		} catch (Exception e) {
			return null;
		}
		return keyList;
	}
	
	public static JSONArray SortJsonArrayBy(JSONArray jsonArray, String SortBy, String ASC_DESC) {
	    JSONArray sortedJsonArray = new JSONArray();
	    List<JSONObject> jsonValues = new ArrayList<JSONObject>();
	    // An element that is not a JSON object becomes null in the list. The comparator receives
	    // these nulls.
	    for (int i = 0; i < jsonArray.length(); i++) {
	        jsonValues.add(jsonArray.optJSONObject(i));
	    }
	    // Collections.sort is stable, so objects the comparator treats as equal keep their input
	    // order.
	    Collections.sort( jsonValues, new JSONCompator(SortBy, ASC_DESC) );

	    for (int i = 0; i < jsonArray.length(); i++) {
	        sortedJsonArray.put(jsonValues.get(i));
	    }
	    return sortedJsonArray;
	}
	
	public static ArrayList<String> StringToArrayList(String sourceStr){
		
		ArrayList<String> dataArrayList = null;
		try {
			// Each element is turned back into its JSON text, and every element is expected to be
			// an object. Invalid JSON is logged and gives null rather than an empty list.
			JSONArray jArray = new JSONArray(sourceStr);
			dataArrayList = new ArrayList<String>(jArray.length());
			for(int i = 0; i < jArray.length(); i++) {	
				JSONObject dataJSON = jArray.optJSONObject(i);
				dataArrayList.add(dataJSON.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataArrayList;
		
	}
	
	public static int Compare_date(String dateStr1,String timeStr1,String dateStr2,String timeStr2) {
		
		// Both sides are rebuilt as "yyyy-MM-dd HH:mm" from a display date plus a time. A parse
		// failure, including a null from FormatDepartureDate, is logged and reported as 0, the
		// same as equal.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			
			Date dt1 = df.parse(Tools.FormatDepartureDate(dateStr1)+" "+timeStr1);
			Date dt2 = df.parse(Tools.FormatDepartureDate(dateStr2)+" "+timeStr2);
			if (dt1.getTime() > dt2.getTime()) {
				return 1;
			} else if (dt1.getTime() < dt2.getTime()) {
				return -1;
			} else {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
   }
	
	public static String FormatDepartureDate(String dataStr){
		// Parses the display date with the device's default locale, so month and day names must be
		// in that locale. Returns null when parsing fails.
		SimpleDateFormat sdf1 = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault());
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		try {
			return sdf2.format(sdf1.parse(dataStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String FormatCheckInDate(String dataStr){
		SimpleDateFormat sdf1 = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault());
		SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
		try {
			return sdf2.format(sdf1.parse(dataStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	public static String GetDayNext(String date){
		String mDate = null;
		try { 
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault());  
			Date dateNew = simpleDateFormat.parse(date);
			Calendar calendar=Calendar.getInstance(); 
			calendar.setTime(dateNew); 
			calendar.add(Calendar.DATE,1); 
			// Formatting again recomputes the weekday name, so the trailing name always matches
			// the shifted date. Returns null on a parse failure.
			mDate = simpleDateFormat.format(calendar.getTime());
		} catch (Exception e) {
			
		}
		return mDate;
	}
	
	/**
	 * Shifts a display date by addDay calendar days; negative values move it backward.
	 * GetArrivalDate calls this when a trip crosses midnight.
	 */
	private static String GetDayNext(String date,int addDay){
		try { 
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault());  
			Date dateNew = simpleDateFormat.parse(date);
			Calendar calendar=Calendar.getInstance(); 
			calendar.setTime(dateNew); 
			calendar.add(Calendar.DATE,addDay); 
			return simpleDateFormat.format(calendar.getTime());
		} catch (Exception e) {
			return null;
		}
	}
	
	public static String SixDays(String date){
		// Expects "yyyy-MM-dd" followed by a space and a second token. Only the date part moves
		// forward six days; the second token is reattached unchanged. Input without a space throws
		// outside the try.
		String ds = date.split(" ")[0];
		String ts = date.split(" ")[1];
		try { 
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());  
			Date dt = sdf.parse(ds);
			Calendar calendar=Calendar.getInstance(); 
			calendar.setTime(dt); 
			calendar.add(Calendar.DATE,6); 
			return sdf.format(calendar.getTime())+" "+ts;
		} catch (Exception e) {
			return null;
		}

	}
	
	public static String GetDayLast(String date){
		try { 
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault());  
			Date dateNew = simpleDateFormat.parse(date);
			Calendar calendar=Calendar.getInstance(); 
			calendar.setTime(dateNew); 
			calendar.add(Calendar.DATE,-1); 
			return simpleDateFormat.format(calendar.getTime());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 通过HashMap的值获取Key
	 * */
	public static String GetHashMapKeyFromValue(HashMap<String, String> map, String hashMapValue){
		// Returns the first key whose value matches in the map's iteration order. With duplicate
		// values in a HashMap, which key wins is unspecified.
		if (map != null && hashMapValue != null) {
			for (Map.Entry<String, String> entry: map.entrySet()) {
				String key = entry.getKey();
				
				if (entry.getValue().equals(hashMapValue)) {
					return key;
				}
			}
		}
		return null;
	}
	
	public static JSONArray GetGDOnly(JSONArray jsonArray){
		JSONArray ja = new JSONArray();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jo = jsonArray.optJSONObject(i);
			// Keeps objects whose "TrainNo" starts with D or G. A missing TrainNo reads as "" and
			// is dropped.
			if(jo.optString("TrainNo").startsWith("D") || jo.optString("TrainNo").startsWith("G"))
				ja.put(jo);
		}
		return ja;
	}
	
	public static JSONArray GetPeriod(JSONArray jsonArray, boolean night, boolean morning, boolean afternoon, boolean evening){
		JSONArray ja = new JSONArray();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jo = jsonArray.optJSONObject(i);
			String t = jo.optString("DepTime");
			// String comparison works because "HH:mm" is zero-padded: "07:30" sorts between
			// "06:00" and "11:59". The four bands do not overlap, so each train is added at most
			// once.
			if(night && (t.compareTo("00:00") >= 0) && (t.compareTo("05:59")<=0)){
				ja.put(jo);
			}
			if(morning && (t.compareTo("06:00") >= 0) && (t.compareTo("11:59")<=0)){
				ja.put(jo);
			}
			if(afternoon && (t.compareTo("12:00") >= 0) && (t.compareTo("17:59")<=0)){
				ja.put(jo);
			}
			if(evening && (t.compareTo("18:00") >= 0) && (t.compareTo("23:59")<=0)){
				ja.put(jo);
			}

		}
		return ja;
	}
	
	public static int GetAdult(JSONArray ja){
		int adultCount = 0;
		for (int j = 0; j < ja.length(); j++) {
			JSONObject jo  = ja.optJSONObject(j);
			// optInt gives 0 for a missing "travellerType", so a selected traveler without that
			// field counts as an adult. GetChild counts type 1.
			int travellerType = jo.optInt("travellerType");
			boolean isSelect  = jo.optBoolean("isSelected");
			if(travellerType == 0 && isSelect)
				adultCount++;
		}
		return adultCount;
	}
	
	public static int GetChild(JSONArray ja){
		int childCount = 0;
		for (int j = 0; j < ja.length(); j++) {
			JSONObject jo  = ja.optJSONObject(j);
			int travellerType = jo.optInt("travellerType");
			boolean isSelect  = jo.optBoolean("isSelected");
			if(travellerType == 1 && isSelect)
				childCount++;
		}
		return childCount;
	}
	
	private static double GetHKChildPrice(Context context, String trainNo, String price_type, double unitPrice){
			SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			String HKChildPriceList = sharedPreferences.getString("hkChildPrices", "");
			
			if(HKChildPriceList.equals("") && !HKChildPriceList.equals("[]"))
			   return 0;
			try {
				JSONArray ja = new JSONArray(HKChildPriceList);
				//避免转换异常没有数据
				if(ja.length() == 0)
					return 0;
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.optJSONObject(i);
					if (trainNo.equals(jo.optString("TrainNo")) && price_type.equals(jo.optString("typeName"))) {
						// The stored "cny" string is parsed as the child fare for the matching
						// train number and seat type.
						return Double.parseDouble(jo.optString("cny"));
					}
				}
			} catch (Exception e) {
				return 0;
			}
			// No entry for this train and seat: the child pays the full fare.
			return unitPrice;
	}
	
	public static String GetTotalPrice(Context context, JSONArray selectTicket, 
			JSONArray TravellerIDs, String rate, boolean needInsurance, 
			double hkFee, double lhasaFee, double thresholdCNY, double modificationFeeHigh, 
			double modificationFeeLow, double hkInsuranceFee, double insuranceCNY){
		
		if(selectTicket.length() == 0 || TravellerIDs.length() == 0)
			return "-";
		double Price = 0;
		
		double insurance = 0.0;
		
		// Fees apply per person per ticket. For example, a 200 CNY Hard Seat on an ordinary route
		// at or below the threshold with a low fee of 30, two adults and one child gives
		// (200+30)*2 + (100+30)*1 = 590.
		for (int i = 0; i < selectTicket.length(); i++) {
			JSONObject jo = selectTicket.optJSONObject(i);
			String trainNo = jo.optString("trainNo");
			String fromStation = jo.optString("departureStation");
			String toStation = jo.optString("arrivalStation");
			String typeName = jo.optString("typeName");
			String priceCNY = jo.optString("priceCNY");
		
			int adult = GetAdult(TravellerIDs);
			int child = GetChild(TravellerIDs);
			double unitPrice = Double.parseDouble(priceCNY);
			
			double childPrice = unitPrice;
			
			double fee;
			
			if (fromStation.contains("Hong Kong") || toStation.contains("Hong Kong")) {
				
				// insurance is reassigned on each ticket, so after the loop it holds the amount
				// chosen for the last ticket, and it is added once.
				insurance = needInsurance ? hkInsuranceFee : 0;
				
				// Returns 0 when the stored "hkChildPrices" list is empty, is an empty array or
				// fails to parse. The child fare comes only from the entry whose TrainNo and
				// typeName both match; with no such entry it is the full fare.
				childPrice = GetHKChildPrice(context, trainNo, typeName, unitPrice);
				fee = hkFee;
			}else {
				
				insurance = needInsurance ? insuranceCNY : 0;
				
				// Lhasa takes the Lhasa fee. Other routes take the high fee only when the price is
				// strictly above thresholdCNY; a price equal to the threshold gets the low fee.
				fee = (fromStation.equals("Lhasa")||toStation.equals("Lhasa"))? lhasaFee : (Double.parseDouble(priceCNY) > thresholdCNY ? modificationFeeHigh : modificationFeeLow);
				
				if (typeName.equals("Hard Seat")) {
					childPrice = unitPrice * 0.5;
				}
				
				// This check runs after the Hard Seat rule. A sleeper on a train whose number
				// starts with neither G nor D is charged three quarters of the fare.
				if((!trainNo.startsWith("G") && !trainNo.startsWith("D")) && typeName.contains("Sleeper")){
					childPrice = unitPrice * 0.75;
				}
			}

			Price += (unitPrice+fee)*adult + (childPrice+fee)*child;
		}
		// Math.round gives a whole number, and the cast to double makes it print as "590.0". The
		// next line strips the ".0" to give "590".
		String totalPrice = (double) Math.round(Price + insurance)+"";
		totalPrice = totalPrice.endsWith(".0") ? totalPrice.replace(".0", "") : totalPrice;
		if (TravellerIDs.length() == 0)
			return "Please add travelers' information.";
		// Produces, for example, "CNY590(USD91)" at rate 6.5, since 590/6.5 = 90.77 is truncated
		// to 90 and then 1 is added.
		return "CNY"+totalPrice+"("+"USD"+Tools.GetUSD(totalPrice, rate)+")";
	}
	
	//单票的儿童票价
	public static double GetChildPrice(Context context, String trainNo, double unitPrice, 
			String typeName, String fromStation, String toStation){
		// Uses the same route and seat rules as GetTotalPrice for one ticket: the stored list for
		// Hong Kong routes, otherwise half fare for Hard Seat and three quarters for sleepers on
		// trains not starting with G or D.
		double childPrice = unitPrice;
		if (fromStation.contains("Hong Kong") || toStation.contains("Hong Kong")) {
			childPrice = GetHKChildPrice(context, trainNo, typeName, unitPrice);
		}else{
			if (typeName.equals("Hard Seat")) {
				childPrice = unitPrice * 0.5;
			}
			
			if((!trainNo.startsWith("G") && !trainNo.startsWith("D")) && typeName.contains("Sleeper")){
				childPrice = unitPrice * 0.75;
			}
		}
		return childPrice;
	}
	
	public static String GetUSD(String CNY, String rate){
		// Truncates the quotient and always adds 1, so an exact 130/6.5 = 20 gives "21".
		return (int)(Double.parseDouble(CNY)/Double.parseDouble(rate))+1+"";
	}
	
	public static String GetUSD_RoundingNumbers(String CNY, String rate){
		// Rounds to the nearest whole number in float arithmetic, so 130/6.5 gives "20".
		return Math.round(Float.parseFloat(CNY)/Float.parseFloat(rate))+"";
	}
	
	/**
	 * 格式化每张票的服务费，如 CNY30.0($5) per ticket
	 * */
	public static String FormatFee(JSONObject jo, String rate, double hKFee, 
			double lhasaFee, double thresholdCNY, double modificationFeeHigh, 
			double modificationFeeLow){
		float fee = 0;
		
		// fee holds the ticket price here and is only compared with thresholdCNY to choose the
		// high or low fee.
		fee = Float.parseFloat(jo.optString("priceCNY"));
		
		String fromStation = jo.optString("departureStation");
		String toStation = jo.optString("arrivalStation");
		
		String prefix = "CNY";
		String suffix = " per ticket";
		String realFee = "";
		
		if (fromStation.contains("Hong Kong") || toStation.contains("Hong Kong") || fromStation.equals("Lhasa") || toStation.equals("Lhasa")) {
			
			realFee = fromStation.contains("Hong Kong") || toStation.contains("Hong Kong") ? prefix+ hKFee +"($"+GetUSD(hKFee+"",rate)+")"+suffix : "";
			// When a route touches both Hong Kong and Lhasa, this assignment overwrites the Hong
			// Kong text, so the Lhasa fee is shown. Concatenating a double keeps the ".0".
			realFee = fromStation.equals("Lhasa") || toStation.equals("Lhasa") ? prefix+lhasaFee+"($"+GetUSD(lhasaFee+"",rate)+")"+suffix : realFee;
			
		}else {
			if ( fee > thresholdCNY) {
				realFee = prefix+modificationFeeHigh+"($"+GetUSD(modificationFeeHigh+"",rate)+")"+suffix;
			}else {
				realFee = prefix+modificationFeeLow+"($"+GetUSD(modificationFeeLow+"",rate)+")"+suffix;
			}
		}
		
		return realFee;
	}
	
	
	public static double GetServiceFee(double hKFee, double lhasaFee, double thresholdCNY, double modificationFeeHigh, double modificationFeeLow, 
			String fromStation, String toStation, double Price){
		
		// Hong Kong is checked before Lhasa here, so a route touching both returns hKFee. A price
		// equal to thresholdCNY gets the low fee.
		if (fromStation.contains("Hong Kong") || toStation.contains("Hong Kong")) {
			return hKFee;
		}else if (fromStation.equals("Lhasa") || toStation.equals("Lhasa")) {
			return lhasaFee;
		}else {
			if (Price <= thresholdCNY) {
				return modificationFeeLow;
			}else {
				return modificationFeeHigh;
			}
		}
	}
	
	public static String GetArrivalDate(String departureDate, String departureTime, String duration){
		
		
		if (TextUtils.isEmpty(departureDate) || TextUtils.isEmpty(departureTime) || TextUtils.isEmpty(duration)) {
			return "";
		}
		
		String arrivalDate = "";
		
		int hour = 0, minute = 0, durationMinutes = 0;
		
		String[] timeParts = departureTime.split(":");
		hour = Integer.parseInt(timeParts[0]);
		minute = Integer.parseInt(timeParts[1]);
		
		// Accepts "5H30M" (5*60+30 = 330 minutes) or minutes alone such as "45M". An "H" form must
		// carry a minute part after it, or index 1 is out of range.
		if (duration.contains("H")) {
			durationMinutes = Integer.parseInt(duration.split("H")[0]);
			durationMinutes = durationMinutes * 60 + Integer.parseInt(duration.split("H")[1].replace("M", ""));
		}else {
			durationMinutes = Integer.parseInt(duration.replace("M", ""));
		}
		// Counts whole days past the departure's midnight. For example, 22:00 + 330 min = 1650
		// min, so days = 1 and arrival is the next day.
		int total = hour*60+minute+durationMinutes;
		int days = total / (24*60);
		if (days == 0) {
			arrivalDate = departureDate;
		}
		if(days > 0)
			arrivalDate = Tools.GetDayNext(departureDate, days);

		return arrivalDate;
		
	}
	
	public static String GetArrivalDate(String departureDate, String departureTime, int duration){
		
		
		// Here duration is already a count of minutes. Empty inputs or a zero duration return the
		// departure date unchanged.
		if (TextUtils.isEmpty(departureDate) || TextUtils.isEmpty(departureTime) || duration == 0) {
			return departureDate;
		}
		
		String arrivalDate = departureDate;
		
		int hour = 0, minute = 0;
		
		String[] timeParts = departureTime.split(":");
		hour = Integer.parseInt(timeParts[0]);
		minute = Integer.parseInt(timeParts[1]);
		
		int total = hour*60+minute+duration;
		int days = total / (24*60);
		if(days > 0)
			arrivalDate = Tools.GetDayNext(departureDate, days);

		return arrivalDate;
		
	}
	
	/**
	 * 判断邮箱格式是否正确
	 * @param emailStr 邮箱地址
	 * @return 格式正确true,格式错误false
	 */
	public static boolean IsEmail(String emailStr){
		// The local part and the domain are word characters separated by single dots or hyphens,
		// and the address must end with one or more groups of a dot plus two or three word
		// characters.
		String regex = "^\\w+([\\.-]?\\w+)*@\\w+([\\.-]?\\w+)*(\\.\\w{2,3})+$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(emailStr);
		return m.matches();
	}
	
	/**
	 * 判断是否可以EMS
	 * */
	public static boolean CanDelivery(String departureD, int days){
		try { 
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault());  
			Date d = simpleDateFormat.parse(departureD);
			Calendar calendar=Calendar.getInstance(); 
			calendar.add(Calendar.DATE, days);

			// The departure date is parsed as midnight, while the limit is the current moment plus
			// days. With days = 3, a departure within the next three days gives true. An
			// unparsable date also gives true.
			return d.before(calendar.getTime());
		} catch (Exception e) {
			return true;
		}
	}
	
	/**
	 * 判断是否可以预订
	 * */
	public static boolean CanBook(String bookDay, String departureD){
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());  
		
		try{
			// Both strings use "yyyy-MM-dd HH:mm:ss" in the device time zone. This returns true
			// when booking is strictly earlier, and also when either string fails to parse.
			return sdf.parse(bookDay).before(sdf.parse(departureD));
		}catch (Exception e) {
			return true;
		}
		
	}
	
	public static boolean CanBook(long time, String departureD){
		
		Date d = new Date(time);
		Calendar calendar=Calendar.getInstance(); 
		
		calendar.setTime(d); 
		// True only when departure is more than six days after time. Parse failures give true.
		calendar.add(Calendar.DATE,+6); 
		d = calendar.getTime();
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());  
		
		try{
			return d.before(sdf.parse(departureD));
		}catch (Exception e) {
			return true;
		}
	}
	
	public static String GetStringFormatDate(long time){
		Date d = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		// Formats in the fixed GMT+8 zone whatever the device zone is.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return sdf.format(d);
	}
	
	public static boolean IsExpriedShoppingCartBookTime(long time){
		
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		c.add(Calendar.DATE, 1);
		long expiresAt = c.getTimeInMillis();
		long now = System.currentTimeMillis();
		
		// Returns true until one calendar day has passed since time and false afterward.
		return expiresAt - now >= 0;
	}
	
	/**
	 * 判断车票日期是否已过期
	 * */
	public static boolean IsExpired(String departureD){
		
		try { 
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault());  
			Date d = simpleDateFormat.parse(departureD);
			Date now = new Date();
			// The display date parses to midnight at the start of that day, so the departure
			// counts as past once that midnight has gone by. A parse failure gives false. IsPast
			// runs the same check.
			if(now.getTime() > d.getTime()) return true;
		} catch (Exception e) {
		}
		return false;
		
	}
	
	/**
	 * 判断时间大小
	 * 返回一个小的时间
	 * */
	public static String CompareDate(String date1, String date2){
		
		try { 
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault());
			Date d1 = simpleDateFormat.parse(date1);
			Date d2 = simpleDateFormat.parse(date2);
			// Returns date1 only when it is strictly earlier. Equal dates or a parse failure
			// return date2.
			if(d2.getTime() > d1.getTime()) return date1;
		} catch (Exception e) {
		}
		
		return date2;
		
	}
	
	/**
	 * 已过期的车票
	 * */
	public static boolean IsPast(String departureD){
		
		try { 
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM. dd, yyyy EEEE", Locale.getDefault());  
			Date d = simpleDateFormat.parse(departureD);
			Date now = new Date();
			if(now.getTime() > d.getTime()) return true;
		} catch (Exception e) {
		}
		return false;
		
	}
	
	//是否已过时间（时间要带小时和分钟）
	public static boolean IsPastTime(String departureDate){
		
		try { 
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM. dd, yyyy EEEE HH:mm", Locale.getDefault());  
			Date d = simpleDateFormat.parse(departureDate);
			String ID = TimeZone.getDefault().getID();
			TimeZone fromTz = TimeZone.getTimeZone(ID);
			TimeZone toTz = TimeZone.getTimeZone("GMT+8");
			
			Date date1 = new Date();
			// Moves the current instant by the raw offset difference so it reads as GMT+8
			// wall-clock time, then compares it with the departure parsed in the device zone. Raw
			// offsets ignore daylight saving; for a device on UTC the comparison value is eight
			// hours ahead.
			Date now = new Date(date1.getTime() - fromTz.getRawOffset() + toTz.getRawOffset());
			if(now.getTime() > d.getTime()) return true;
		} catch (Exception e) {
		}
		return false;
	}
	

	public static String GetStringFromAssets(Context context, String path){
		// try-with-resources closes the asset stream that InputStreamToString leaves open. A
		// missing asset gives null.
		try (InputStream is = context.getAssets().open(path)) {
			return InputStreamToString(is);
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * 获取屏幕高度
	 * */
	public static int GetScreenHeight(Context context){
		DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
		
		return outMetrics.heightPixels;
	}
	public static String Bitmap2String(Bitmap bitmap){
		 ByteArrayOutputStream baos=new ByteArrayOutputStream();
		 // Compresses to JPEG at quality 50. Base64.DEFAULT inserts line breaks into the encoded
		 // text.
		 bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		 byte[] bitmapBytes=baos.toByteArray();
		 return Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
	}
	
	public static String DecompressForGzip(String gzip) {
		
		if (TextUtils.isEmpty(gzip)) {
			return null;
		}
		
		// Input is Base64 text of gzip data. The loop copies until read returns a non-positive
		// count, and the result is decoded with the platform default charset. An empty input or a
		// failure gives null.
		byte[] by = Base64.decode(gzip, Base64.DEFAULT);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayInputStream in = new ByteArrayInputStream(by);
			GZIPInputStream gunzip = new GZIPInputStream(in);
			byte[] buffer = new byte[255];
			int offset = -1;
			while ((offset = gunzip.read(buffer, 0, buffer.length)) > 0) {
				out.write(buffer, 0, offset);
			}
			gunzip.close();
			in.close();
			out.close();
			return out.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 获取购物车车票数据
	 * */
	public static JSONArray LoadShoppingCart(Context context){
		try {
			// A missing key, an empty value or invalid JSON gives an empty array, never null.
			String shoppingCartStr = (String) SPHelp.get(context, "shoppingCart", "");
			if (!TextUtils.isEmpty(shoppingCartStr)) {
				return new JSONArray(shoppingCartStr);
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return new JSONArray();
	}
	
	/**
	 * 获取已选的乘客信息
	 * */
	public static JSONArray LoadSelectedTravelers(Context context){
		
		JSONArray selectTraveler = new JSONArray();

		try {
			String trs = (String) SPHelp.get(context, "travelerInfos", "");
			
			if (!TextUtils.isEmpty(trs)) {
				JSONArray travelers = new JSONArray(trs);
				if(travelers.length() != 0){
					for (int i = 0; i < travelers.length(); i++) {
						JSONObject jo = travelers.optJSONObject(i);
						
						// Keeps only travelers flagged "isSelected". A missing or unparsable
						// stored list gives an empty array.
						if(jo.optBoolean("isSelected"))
							selectTraveler.put(jo);
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return selectTraveler;
	}
	
}
