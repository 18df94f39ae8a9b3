/*
 * Shows a seat-selection grid for first, second and business classes and returns the chosen seat
 * codes to the caller. On creation it loads the cart and the selected travelers through Tools and
 * reads the last saved choice from SPHelp under "selectSeats". It re-checks the saved boxes and
 * shows only the class rows that the cart's item names call for. Every box change goes through
 * onCheckBoxCheckedChanged, which keeps a per-class count no higher than the traveler total and
 * locks that class's unchecked boxes once the total is reached. Pressing done joins each class's
 * checked codes into one string per class, saves the JSON to SPHelp, returns it as a result extra
 * with code 4, and finishes.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.SPHelp;
import com.dalnevio.chinatrainsV2.utils.Tools;
import com.dalnevio.chinatrainsV2.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so the back button and the done text both land in onClick, which
 * tells them apart by view id.
 */
public class A_Seat extends Activity implements OnClickListener{
	
	/**
	 * Row containers, two per class. Row 2 of each class is shown only when there are four or more
	 * travelers; see displaySeat.
	 */
	private LinearLayout ll_ASeat_First1;
	private LinearLayout ll_ASeat_First2;
	private LinearLayout ll_ASeat_Second1;
	private LinearLayout ll_ASeat_Second2;
	private LinearLayout ll_ASeat_Business1;
	private LinearLayout ll_ASeat_Business2;
	
	/**
	 * One box per seat code, in rows 1 and 2 of each class: First uses A, C, D, F; Second uses A,
	 * B, C, D, F; Business uses A, C, F. The end of each field name is the exact two-character
	 * code that onClick writes and setCheckedCheckBox reads.
	 */
	private CheckBox cb_ASeat_First1A;
	private CheckBox cb_ASeat_First1C;
	private CheckBox cb_ASeat_First1D;
	private CheckBox cb_ASeat_First1F;
	private CheckBox cb_ASeat_First2A;
	private CheckBox cb_ASeat_First2C;
	private CheckBox cb_ASeat_First2D;
	private CheckBox cb_ASeat_First2F;
	private CheckBox cb_ASeat_Second1A;
	private CheckBox cb_ASeat_Second1B;
	private CheckBox cb_ASeat_Second1C;
	private CheckBox cb_ASeat_Second1D;
	private CheckBox cb_ASeat_Second1F;
	private CheckBox cb_ASeat_Second2A;
	private CheckBox cb_ASeat_Second2B;
	private CheckBox cb_ASeat_Second2C;
	private CheckBox cb_ASeat_Second2D;
	private CheckBox cb_ASeat_Second2F;
	private CheckBox cb_ASeat_Business1A;
	private CheckBox cb_ASeat_Business1C;
	private CheckBox cb_ASeat_Business1F;
	private CheckBox cb_ASeat_Business2A;
	private CheckBox cb_ASeat_Business2C;
	private CheckBox cb_ASeat_Business2F;
	
	/**
	 * Shows one of two string resources, chosen by displaySeat from whether the cart holds any
	 * item of no recognised class.
	 */
	private TextView tv_ASeat_notice;
	
	/**
	 * The cart items' "name" values decide which classes are visible. The traveler array's length
	 * caps the checked boxes per class and trims the restored codes.
	 */
	private JSONArray jsonArrayShoppingCart;
	private JSONArray jsonArrayTraveler;
	
	/**
	 * Cart items counted per class by getSFBCount: first, second, business and other. They start
	 * at zero and are only ever added to, and getSFBCount runs once per creation.
	 */
	private int fCount;
	private int sCount;
	private int bCount;
	private int oCount;
	
	private TextView tv_ASeat_done;
	
	/**
	 * Checked boxes per class as tracked by onCheckBoxCheckedChanged, kept between 0 and the
	 * traveler count.
	 */
	private int fSeatCount;
	private int sSeatCount;
	private int bSeatCount;
	
	/**
	 * Saved code strings such as "1A2C". seats_ydz is matched against the First boxes, seats_edz
	 * against the Second boxes and seats_swz against the Business boxes.
	 */
	private String seats_ydz;
	private String seats_edz;
	private String seats_swz;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_seat);
		
		// setStatusBarColor exists only from API 21, so older devices keep their default status
		// bar color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
		    window.setStatusBarColor(getResources().getColor(R.color.orange));
		}
		
		((TextView) findViewById(R.id.tv_title_content)).setText(UiUtils.getString(R.string.select_seats));
		// The shared title bar's back button is made visible and routed to onClick, where it
		// finishes without saving anything or setting a result.
		ImageButton ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setVisibility(View.VISIBLE);
		ib_back.setOnClickListener(this);
		
		// Order matters here: initData reads and changes the boxes that initViews looks up, so
		// swapping these calls would act on null fields.
		initViews();
		initData();
	}
	
	private void initViews(){
		ll_ASeat_First1 = (LinearLayout)findViewById(R.id.ll_ASeat_First1);
		ll_ASeat_First2 = (LinearLayout)findViewById(R.id.ll_ASeat_First2);
		ll_ASeat_Second1 = (LinearLayout)findViewById(R.id.ll_ASeat_Second1);
		ll_ASeat_Second2 = (LinearLayout)findViewById(R.id.ll_ASeat_Second2);
		ll_ASeat_Business1 = (LinearLayout)findViewById(R.id.ll_ASeat_Business1);
		ll_ASeat_Business2 = (LinearLayout)findViewById(R.id.ll_ASeat_Business2);
		
		cb_ASeat_First1A = (CheckBox)findViewById(R.id.cb_ASeat_First1A);
		cb_ASeat_First1C = (CheckBox)findViewById(R.id.cb_ASeat_First1C);
		cb_ASeat_First1D = (CheckBox)findViewById(R.id.cb_ASeat_First1D);
		cb_ASeat_First1F = (CheckBox)findViewById(R.id.cb_ASeat_First1F);
		cb_ASeat_First2A = (CheckBox)findViewById(R.id.cb_ASeat_First2A);
		cb_ASeat_First2C = (CheckBox)findViewById(R.id.cb_ASeat_First2C);
		cb_ASeat_First2D = (CheckBox)findViewById(R.id.cb_ASeat_First2D);
		cb_ASeat_First2F = (CheckBox)findViewById(R.id.cb_ASeat_First2F);
		cb_ASeat_Second1A = (CheckBox)findViewById(R.id.cb_ASeat_Second1A);
		cb_ASeat_Second1B = (CheckBox)findViewById(R.id.cb_ASeat_Second1B);
		cb_ASeat_Second1C = (CheckBox)findViewById(R.id.cb_ASeat_Second1C);
		cb_ASeat_Second1D = (CheckBox)findViewById(R.id.cb_ASeat_Second1D);
		cb_ASeat_Second1F = (CheckBox)findViewById(R.id.cb_ASeat_Second1F);
		cb_ASeat_Second2A = (CheckBox)findViewById(R.id.cb_ASeat_Second2A);
		cb_ASeat_Second2B = (CheckBox)findViewById(R.id.cb_ASeat_Second2B);
		cb_ASeat_Second2C = (CheckBox)findViewById(R.id.cb_ASeat_Second2C);
		cb_ASeat_Second2D = (CheckBox)findViewById(R.id.cb_ASeat_Second2D);
		cb_ASeat_Second2F = (CheckBox)findViewById(R.id.cb_ASeat_Second2F);
		cb_ASeat_Business1A = (CheckBox)findViewById(R.id.cb_ASeat_Business1A);
		cb_ASeat_Business1C = (CheckBox)findViewById(R.id.cb_ASeat_Business1C);
		cb_ASeat_Business1F = (CheckBox)findViewById(R.id.cb_ASeat_Business1F);
		cb_ASeat_Business2A = (CheckBox)findViewById(R.id.cb_ASeat_Business2A);
		cb_ASeat_Business2C = (CheckBox)findViewById(R.id.cb_ASeat_Business2C);
		cb_ASeat_Business2F = (CheckBox)findViewById(R.id.cb_ASeat_Business2F);
		
		tv_ASeat_done = (TextView)findViewById(R.id.tv_ASeat_done);
		tv_ASeat_notice = (TextView)findViewById(R.id.tv_ASeat_notice);
	}
	
	private void initData() {
		jsonArrayShoppingCart = Tools.LoadShoppingCart(this);
		jsonArrayTraveler = Tools.LoadSelectedTravelers(this);
		
		try {
			// If the stored text isn't a JSON object, the constructor throws and the catch leaves
			// all three strings empty, so nothing gets re-checked. optString returns an empty
			// string for a missing key, so after this block none of the three fields is null.
			JSONObject jsonObjectSelectSeats = new JSONObject((String) SPHelp.get(this, "selectSeats", ""));
			seats_ydz = jsonObjectSelectSeats.optString("seats_ydz");
			seats_edz = jsonObjectSelectSeats.optString("seats_edz");
			seats_swz = jsonObjectSelectSeats.optString("seats_swz");
		} catch (Exception e) {
			seats_ydz = "";
			seats_edz = "";
			seats_swz = "";
			e.printStackTrace();
		}
		
		// Listeners must be attached before the boxes are re-checked. Each setChecked(true) in
		// setCheckedCheckBox fires onCheckBoxCheckedChanged, and that is the only thing that
		// rebuilds fSeatCount, sSeatCount and bSeatCount.
		setAllCheckBoxOnCheckedChangeListener();
		
		setCheckedCheckBox();
		
		// Applies the same lock rule as onCheckBoxCheckedChanged to each class. This matters for a
		// class that had nothing restored, where no listener fired. With no travelers, 0 >= 0
		// holds, so every unchecked box in every class becomes unclickable.
		if (fSeatCount >= jsonArrayTraveler.length()) {
			disableUncheckedCheckBox(1);
		} else {
			enableAllCheckBox(1);
		}
		
		if (sSeatCount >= jsonArrayTraveler.length()) {
			disableUncheckedCheckBox(2);
		} else {
			enableAllCheckBox(2);
		}
		
		if (bSeatCount >= jsonArrayTraveler.length()) {
			disableUncheckedCheckBox(3);
		} else {
			enableAllCheckBox(3);
		}
		
		// displaySeat reads fCount, sCount, bCount and oCount, so it has to follow getSFBCount.
		getSFBCount();
		
		displaySeat();
		
		tv_ASeat_done.setOnClickListener(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// These are built fresh on every click. A class with no checked box yields an empty string
		// in the saved JSON.
		String ydz_seat = "";
		String edz_seat = "";
		String swz_seat = "";
		
		switch (v.getId()) {
			case R.id.ib_back:
				finish();
				break;
	
				// Codes are appended in the fixed box order, not in the order the user clicked, so
				// checking First 2C and then 1A gives "1A2C". Boxes in a hidden row are still
				// read, because isChecked doesn't depend on visibility.
				case R.id.tv_ASeat_done:
					if (cb_ASeat_First1A.isChecked()) {
						ydz_seat += "1A";
					}
					if (cb_ASeat_First1C.isChecked()) {
						ydz_seat += "1C";
					}
					if (cb_ASeat_First1D.isChecked()) {
						ydz_seat += "1D";
					}
					if (cb_ASeat_First1F.isChecked()) {
						ydz_seat += "1F";
					}
					if (cb_ASeat_First2A.isChecked()) {
						ydz_seat += "2A";
					}
					if (cb_ASeat_First2C.isChecked()) {
						ydz_seat += "2C";
					}
					if (cb_ASeat_First2D.isChecked()) {
						ydz_seat += "2D";
					}
					if (cb_ASeat_First2F.isChecked()) {
						ydz_seat += "2F";
					}
					
					
					if (cb_ASeat_Second1A.isChecked()) {
						edz_seat += "1A";
					}
					if (cb_ASeat_Second1B.isChecked()) {
						edz_seat += "1B";
					}
					if (cb_ASeat_Second1C.isChecked()) {
						edz_seat += "1C";
					}
					if (cb_ASeat_Second1D.isChecked()) {
						edz_seat += "1D";
					}
					if (cb_ASeat_Second1F.isChecked()) {
						edz_seat += "1F";
					}
					if (cb_ASeat_Second2A.isChecked()) {
						edz_seat += "2A";
					}
					if (cb_ASeat_Second2B.isChecked()) {
						edz_seat += "2B";
					}
					if (cb_ASeat_Second2C.isChecked()) {
						edz_seat += "2C";
					}
					if (cb_ASeat_Second2D.isChecked()) {
						edz_seat += "2D";
					}
					if (cb_ASeat_Second2F.isChecked()) {
						edz_seat += "2F";
					}
					
					
					if (cb_ASeat_Business1A.isChecked()) {
						swz_seat += "1A";
					}
					if (cb_ASeat_Business1C.isChecked()) {
						swz_seat += "1C";
					}
					if (cb_ASeat_Business1F.isChecked()) {
						swz_seat += "1F";
					}
					if (cb_ASeat_Business2A.isChecked()) {
						swz_seat += "2A";
					}
					if (cb_ASeat_Business2C.isChecked()) {
						swz_seat += "2C";
					}
					if (cb_ASeat_Business2F.isChecked()) {
						swz_seat += "2F";
					}
					
					// The same JSON text is stored for the next visit and handed back to the
					// caller with result code 4. If building it throws, the stack trace is printed
					// and the screen stays open.
					try {
						JSONObject jsonObjectSelectSeats = new JSONObject();
						jsonObjectSelectSeats.put("seats_ydz", ydz_seat);
						jsonObjectSelectSeats.put("seats_edz", edz_seat);
						jsonObjectSelectSeats.put("seats_swz", swz_seat);
						SPHelp.set(A_Seat.this, "selectSeats", jsonObjectSelectSeats.toString());
						
						Intent intent = new Intent();
						intent.putExtra("selectSeats", jsonObjectSelectSeats.toString());
						setResult(4, intent);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				
				default:
					break;
		}
	}
	
	/**
	 * This re-checks each box whose code occurs in its class string. Each setChecked(true) fires
	 * the box's listener, and that is what counts the restored seats. A class keeps no more saved
	 * seats than there are travelers now, the first ones in the saved order.
	 */
	private void setCheckedCheckBox() {
		// Each code is two characters, so max is the length of one code per traveler. With 3
		// travelers, max = 6 and "1A1C1D2A" becomes "1A1C1D". With no travelers, all three strings
		// become empty.
		int max = jsonArrayTraveler.length() * 2;
		seats_ydz = seats_ydz.length() > max ? seats_ydz.substring(0, max) : seats_ydz;
		seats_edz = seats_edz.length() > max ? seats_edz.substring(0, max) : seats_edz;
		seats_swz = seats_swz.length() > max ? seats_swz.substring(0, max) : seats_swz;
		// A contains check can't match across two codes, because every code reads digit then
		// letter while a boundary between codes reads letter then digit. For example, "1C2A" holds
		// "1C" and "2A" but no other code. Boxes are re-checked in fixed box order, whatever order
		// the codes were saved in.
		if (!seats_ydz.equals("")) {
			if (seats_ydz.contains("1A")) {
				cb_ASeat_First1A.setChecked(true);
			}
			if (seats_ydz.contains("1C")) {
				cb_ASeat_First1C.setChecked(true);
			}
			if (seats_ydz.contains("1D")) {
				cb_ASeat_First1D.setChecked(true);
			}
			if (seats_ydz.contains("1F")) {
				cb_ASeat_First1F.setChecked(true);
			}
			if (seats_ydz.contains("2A")) {
				cb_ASeat_First2A.setChecked(true);
			}
			if (seats_ydz.contains("2C")) {
				cb_ASeat_First2C.setChecked(true);
			}
			if (seats_ydz.contains("2D")) {
				cb_ASeat_First2D.setChecked(true);
			}
			if (seats_ydz.contains("2F")) {
				cb_ASeat_First2F.setChecked(true);
			}
		}
		
		if (!seats_edz.equals("")) {
			if (seats_edz.contains("1A")) {
				cb_ASeat_Second1A.setChecked(true);
			}
			if (seats_edz.contains("1B")) {
				cb_ASeat_Second1B.setChecked(true);
			}
			if (seats_edz.contains("1C")) {
				cb_ASeat_Second1C.setChecked(true);
			}
			if (seats_edz.contains("1D")) {
				cb_ASeat_Second1D.setChecked(true);
			}
			if (seats_edz.contains("1F")) {
				cb_ASeat_Second1F.setChecked(true);
			}
			if (seats_edz.contains("2A")) {
				cb_ASeat_Second2A.setChecked(true);
			}
			if (seats_edz.contains("2B")) {
				cb_ASeat_Second2B.setChecked(true);
			}
			if (seats_edz.contains("2C")) {
				cb_ASeat_Second2C.setChecked(true);
			}
			if (seats_edz.contains("2D")) {
				cb_ASeat_Second2D.setChecked(true);
			}
			if (seats_edz.contains("2F")) {
				cb_ASeat_Second2F.setChecked(true);
			}
		}
		
		if (!seats_swz.equals("")) {
			if (seats_swz.contains("1A")) {
				cb_ASeat_Business1A.setChecked(true);
			}
			if (seats_swz.contains("1C")) {
				cb_ASeat_Business1C.setChecked(true);
			}
			if (seats_swz.contains("1F")) {
				cb_ASeat_Business1F.setChecked(true);
			}
			if (seats_swz.contains("2A")) {
				cb_ASeat_Business2A.setChecked(true);
			}
			if (seats_swz.contains("2C")) {
				cb_ASeat_Business2C.setChecked(true);
			}
			if (seats_swz.contains("2F")) {
				cb_ASeat_Business2F.setChecked(true);
			}
		}
	}
	
	/**
	 * Each cart item lands in exactly one bucket, tested in the order second, first, business,
	 * other. A name holding both "Business" and "First" therefore counts as first. Matching is by
	 * case-sensitive substring limited to the listed spellings, so a name written "SECOND" falls
	 * through to oCount.
	 */
	private void getSFBCount() {
		for (int i = 0; i < jsonArrayShoppingCart.length(); i++) {
			JSONObject jsonObjectSelectItem = jsonArrayShoppingCart.optJSONObject(i);
			if (jsonObjectSelectItem.optString("name").contains("2nd") || jsonObjectSelectItem.optString("name").contains("Second") || jsonObjectSelectItem.optString("name").contains("second")) {
				sCount ++;
			} else if (jsonObjectSelectItem.optString("name").contains("1st") || jsonObjectSelectItem.optString("name").contains("First") || jsonObjectSelectItem.optString("name").contains("first")) {
				fCount ++;
			} else if (jsonObjectSelectItem.optString("name").contains("biz") || jsonObjectSelectItem.optString("name").contains("Biz") || jsonObjectSelectItem.optString("name").contains("Business") || jsonObjectSelectItem.optString("name").contains("business")) {
				bCount ++;
			} else {
				oCount ++;
			}
		}
	}
	
	/**
	 * A class's first row shows when the cart has at least one item of that class, and its second
	 * row also needs four or more travelers. With 3 travelers and one first-class item, only First
	 * row 1 appears. Hiding a row leaves the checked state of its boxes unchanged.
	 */
	private void displaySeat() {
		if (fCount > 0) {
			ll_ASeat_First1.setVisibility(View.VISIBLE);
			if (jsonArrayTraveler.length() >= 4) {
				ll_ASeat_First2.setVisibility(View.VISIBLE);
			} else {
				ll_ASeat_First2.setVisibility(View.GONE);
			}
		} else {
			ll_ASeat_First1.setVisibility(View.GONE);
			ll_ASeat_First2.setVisibility(View.GONE);
		}
		
		if (sCount > 0) {
			ll_ASeat_Second1.setVisibility(View.VISIBLE);
			if (jsonArrayTraveler.length() >= 4) {
				ll_ASeat_Second2.setVisibility(View.VISIBLE);
			} else {
				ll_ASeat_Second2.setVisibility(View.GONE);
			}
		} else {
			ll_ASeat_Second1.setVisibility(View.GONE);
			ll_ASeat_Second2.setVisibility(View.GONE);
		}
		
		if (bCount > 0) {
			ll_ASeat_Business1.setVisibility(View.VISIBLE);
			if (jsonArrayTraveler.length() >= 4) {
				ll_ASeat_Business2.setVisibility(View.VISIBLE);
			} else {
				ll_ASeat_Business2.setVisibility(View.GONE);
			}
		} else {
			ll_ASeat_Business1.setVisibility(View.GONE);
			ll_ASeat_Business2.setVisibility(View.GONE);
		}
		
		// Any cart item of no recognised class selects tv_ASeat_notice; otherwise
		// tv_ASeat_notice_all is shown.
		if (oCount > 0) {
			tv_ASeat_notice.setText(R.string.tv_ASeat_notice);
		} else {
			tv_ASeat_notice.setText(R.string.tv_ASeat_notice_all);
		}
	}
	
	/**
	 * Index 1 means the First boxes, 2 the Second boxes and 3 the Business boxes; any other value
	 * changes nothing. Checked boxes are made clickable so the user can still free a seat, while
	 * unchecked boxes stop taking clicks. setClickable leaves the checked state unchanged, so
	 * setChecked calls from code still work.
	 */
	private void disableUncheckedCheckBox(int index) {
		if (index == 1) {
			if (!cb_ASeat_First1A.isChecked()) {
				cb_ASeat_First1A.setClickable(false);
			} else {
				cb_ASeat_First1A.setClickable(true);
			}
			if (!cb_ASeat_First1C.isChecked()) {
				cb_ASeat_First1C.setClickable(false);
			} else {
				cb_ASeat_First1C.setClickable(true);
			}
			if (!cb_ASeat_First1D.isChecked()) {
				cb_ASeat_First1D.setClickable(false);
			} else {
				cb_ASeat_First1D.setClickable(true);
			}
			if (!cb_ASeat_First1F.isChecked()) {
				cb_ASeat_First1F.setClickable(false);
			} else {
				cb_ASeat_First1F.setClickable(true);
			}
			if (!cb_ASeat_First2A.isChecked()) {
				cb_ASeat_First2A.setClickable(false);
			} else {
				cb_ASeat_First2A.setClickable(true);
			}
			if (!cb_ASeat_First2C.isChecked()) {
				cb_ASeat_First2C.setClickable(false);
			} else {
				cb_ASeat_First2C.setClickable(true);
			}
			if (!cb_ASeat_First2D.isChecked()) {
				cb_ASeat_First2D.setClickable(false);
			} else {
				cb_ASeat_First2D.setClickable(true);
			}
			if (!cb_ASeat_First2F.isChecked()) {
				cb_ASeat_First2F.setClickable(false);
			} else {
				cb_ASeat_First2F.setClickable(true);
			}
		}
		
		if (index == 2) {
			if (!cb_ASeat_Second1A.isChecked()) {
				cb_ASeat_Second1A.setClickable(false);
			} else {
				cb_ASeat_Second1A.setClickable(true);
			}
			if (!cb_ASeat_Second1B.isChecked()) {
				cb_ASeat_Second1B.setClickable(false);
			} else {
				cb_ASeat_Second1B.setClickable(true);
			}
			if (!cb_ASeat_Second1C.isChecked()) {
				cb_ASeat_Second1C.setClickable(false);
			} else {
				cb_ASeat_Second1C.setClickable(true);
			}
			if (!cb_ASeat_Second1D.isChecked()) {
				cb_ASeat_Second1D.setClickable(false);
			} else {
				cb_ASeat_Second1D.setClickable(true);
			}
			if (!cb_ASeat_Second1F.isChecked()) {
				cb_ASeat_Second1F.setClickable(false);
			} else {
				cb_ASeat_Second1F.setClickable(true);
			}
			if (!cb_ASeat_Second2A.isChecked()) {
				cb_ASeat_Second2A.setClickable(false);
			} else {
				cb_ASeat_Second2A.setClickable(true);
			}
			if (!cb_ASeat_Second2B.isChecked()) {
				cb_ASeat_Second2B.setClickable(false);
			} else {
				cb_ASeat_Second2B.setClickable(true);
			}
			if (!cb_ASeat_Second2C.isChecked()) {
				cb_ASeat_Second2C.setClickable(false);
			} else {
				cb_ASeat_Second2C.setClickable(true);
			}
			if (!cb_ASeat_Second2D.isChecked()) {
				cb_ASeat_Second2D.setClickable(false);
			} else {
				cb_ASeat_Second2D.setClickable(true);
			}
			if (!cb_ASeat_Second2F.isChecked()) {
				cb_ASeat_Second2F.setClickable(false);
			} else {
				cb_ASeat_Second2F.setClickable(true);
			}
		}
		
		if (index == 3) {
			if (!cb_ASeat_Business1A.isChecked()) {
				cb_ASeat_Business1A.setClickable(false);
			} else {
				cb_ASeat_Business1A.setClickable(true);
			}
			if (!cb_ASeat_Business1C.isChecked()) {
				cb_ASeat_Business1C.setClickable(false);
			} else {
				cb_ASeat_Business1C.setClickable(true);
			}
			if (!cb_ASeat_Business1F.isChecked()) {
				cb_ASeat_Business1F.setClickable(false);
			} else {
				cb_ASeat_Business1F.setClickable(true);
			}
			if (!cb_ASeat_Business2A.isChecked()) {
				cb_ASeat_Business2A.setClickable(false);
			} else {
				cb_ASeat_Business2A.setClickable(true);
			}
			if (!cb_ASeat_Business2C.isChecked()) {
				cb_ASeat_Business2C.setClickable(false);
			} else {
				cb_ASeat_Business2C.setClickable(true);
			}
			if (!cb_ASeat_Business2F.isChecked()) {
				cb_ASeat_Business2F.setClickable(false);
			} else {
				cb_ASeat_Business2F.setClickable(true);
			}
		}
	}
	
	/**
	 * Reverses disableUncheckedCheckBox for one class by making every box in it clickable, checked
	 * or not. The index has the same meaning as there.
	 */
	private void enableAllCheckBox(int index) {
		if (index == 1) {
			cb_ASeat_First1A.setClickable(true);
			cb_ASeat_First1C.setClickable(true);
			cb_ASeat_First1D.setClickable(true);
			cb_ASeat_First1F.setClickable(true);
			cb_ASeat_First2A.setClickable(true);
			cb_ASeat_First2C.setClickable(true);
			cb_ASeat_First2D.setClickable(true);
			cb_ASeat_First2F.setClickable(true);
		}
		
		if (index == 2) {
			cb_ASeat_Second1A.setClickable(true);
			cb_ASeat_Second1B.setClickable(true);
			cb_ASeat_Second1C.setClickable(true);
			cb_ASeat_Second1D.setClickable(true);
			cb_ASeat_Second1F.setClickable(true);
			cb_ASeat_Second2A.setClickable(true);
			cb_ASeat_Second2B.setClickable(true);
			cb_ASeat_Second2C.setClickable(true);
			cb_ASeat_Second2D.setClickable(true);
			cb_ASeat_Second2F.setClickable(true);
		}
		
		if (index == 3) {
			cb_ASeat_Business1A.setClickable(true);
			cb_ASeat_Business1C.setClickable(true);
			cb_ASeat_Business1F.setClickable(true);
			cb_ASeat_Business2A.setClickable(true);
			cb_ASeat_Business2C.setClickable(true);
			cb_ASeat_Business2F.setClickable(true);
		}
	}
	
	/**
	 * Wires each box to onCheckBoxCheckedChanged with its class index: 1 for the eight First
	 * boxes, 2 for the ten Second boxes, 3 for the six Business boxes. A new seat box would need a
	 * field, an initViews lookup, a listener here, and entries in onClick, setCheckedCheckBox and
	 * both clickable methods.
	 */
	private void setAllCheckBoxOnCheckedChangeListener() {
		cb_ASeat_First1A.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 1);
			}
		});
		
		cb_ASeat_First1C.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 1);
			}
		});
		
		cb_ASeat_First1D.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 1);
			}
		});
		
		cb_ASeat_First1F.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 1);
			}
		});
		
		cb_ASeat_First2A.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 1);
			}
		});
		
		cb_ASeat_First2C.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 1);
			}
		});
		
		cb_ASeat_First2D.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 1);
			}
		});
		
		cb_ASeat_First2F.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 1);
				
			}
		});
		
		
		// The Second boxes pass index 2, so they change only sSeatCount and lock only among
		// themselves.
		cb_ASeat_Second1A.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 2);
			}
		});
		
		cb_ASeat_Second1B.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 2);
			}
		});
		
		cb_ASeat_Second1C.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 2);
			}
		});
		
		cb_ASeat_Second1D.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 2);
			}
		});
		
		cb_ASeat_Second1F.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 2);
			}
		});
		
		cb_ASeat_Second2A.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 2);
			}
		});
		
		cb_ASeat_Second2B.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 2);
			}
		});
		
		cb_ASeat_Second2C.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 2);
			}
		});
		
		cb_ASeat_Second2D.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 2);
			}
		});
		
		cb_ASeat_Second2F.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 2);
			}
		});
		
		
		// The Business boxes pass index 3 and share bSeatCount.
		cb_ASeat_Business1A.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 3);
			}
		});
		
		cb_ASeat_Business1C.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 3);
			}
		});
		
		cb_ASeat_Business1F.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 3);
			}
		});
		
		cb_ASeat_Business2A.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 3);
			}
		});
		
		cb_ASeat_Business2C.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 3);
			}
		});
		
		cb_ASeat_Business2F.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			/*
			 * (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onCheckBoxCheckedChanged(isChecked, 3);
			}
		});
	}
	
	/**
	 * Runs on every checked-state change, whether the user made it or setCheckedCheckBox did. The
	 * count rises only while below the traveler total and falls only while at least 1, so it stays
	 * in 0..travelers. With 2 travelers: checking 1A gives 1 and all boxes stay clickable;
	 * checking 1C gives 2 and the other First boxes lock; unchecking 1C drops the count to 1 and
	 * unlocks them.
	 */
	private void onCheckBoxCheckedChanged(boolean isChecked, int index) {
		if (index == 1) {
			if (isChecked) {
				// At the total, the increment is skipped but the box itself keeps whatever checked
				// state triggered this call.
				if (fSeatCount < jsonArrayTraveler.length()) {
					fSeatCount++;
				}
			} else {
				if (fSeatCount >= 1) {
					fSeatCount--;
				}
			}
			
			// Locking is decided again after every change, so an uncheck that takes the count
			// below the total makes the whole class clickable again.
			if (fSeatCount >= jsonArrayTraveler.length()) {
				disableUncheckedCheckBox(index);
			} else {
				enableAllCheckBox(index);
			}
		}
		
		if (index == 2) {
			if (isChecked) {
				if (sSeatCount < jsonArrayTraveler.length()) {
					sSeatCount++;
				}
			} else {
				if (sSeatCount >= 1) {
					sSeatCount--;
				}
			}
			
			if (sSeatCount >= jsonArrayTraveler.length()) {
				disableUncheckedCheckBox(index);
			} else {
				enableAllCheckBox(index);
			}
		}
		
		if (index == 3) {
			if (isChecked) {
				if (bSeatCount < jsonArrayTraveler.length()) {
					bSeatCount++;
				}
			} else {
				if (bSeatCount >= 1) {
					bSeatCount--;
				}
			}
			
			if (bSeatCount >= jsonArrayTraveler.length()) {
				disableUncheckedCheckBox(index);
			} else {
				enableAllCheckBox(index);
			}
		}
		
		// Logs all three counts at error level under the tag "Debug" on every change, including
		// each one fired during restore.
		Log.e("Debug", "fSeatCount = " + fSeatCount);
		Log.e("Debug", "sSeatCount = " + sSeatCount);
		Log.e("Debug", "bSeatCount = " + bSeatCount);
	}
}
