/*
 * Hosts three tab fragments, search, account and train guide, in a single container, and switches
 * between them by hiding two and showing one. The tags "search", "account" and "trainguide"
 * connect addFragment, the tab clicks and onNewIntent, so each lookup depends on those exact
 * strings. A new intent can pick the tab through its "MainUi" extra and also checks the matching
 * radio button. The back key must be pressed twice within 2000 ms to finish. A popup menu can
 * launch CPActivity, FAQsActivity and QAActivity.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.fragment.AccountFragment;
import com.dalnevio.chinatrainsV2.fragment.SearchFragment;
import com.dalnevio.chinatrainsV2.fragment.TrainGuideFragment;
import com.dalnevio.chinatrainsV2.utils.UiUtils;

public class MainUi extends FragmentActivity implements View.OnClickListener {

	private RadioButton mSearch;
	private RadioButton mAccount;
	private RadioButton mTrainGuide;
	private FragmentManager fm;
	private PopupWindow mPopupWindow;
	/**
	 * Loading overlay; its visibility is set to GONE on the first back press.
	 */
	public LinearLayout mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_ui);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.setStatusBarColor(this.getResources().getColor(R.color.orange));
		}

		fm = this.getSupportFragmentManager();
		/** 初始化控件 */
		mLoading = (LinearLayout) findViewById(R.id.loading);
		mSearch = (RadioButton) findViewById(R.id.rb_search);
		mSearch.setOnClickListener(this);
		mAccount = (RadioButton) findViewById(R.id.rb_account);
		mAccount.setOnClickListener(this);
		mTrainGuide = (RadioButton) findViewById(R.id.rb_train_guide);
		mTrainGuide.setOnClickListener(this);

		/** 添加碎片 */
		// A recreated activity gets its fragments back from the saved state.
		if (savedInstanceState == null) {
			// Search is added last, so it is the most recently added fragment in the container.
			addFragment(new AccountFragment(), "account");
			addFragment(new TrainGuideFragment(), "trainguide");
			addFragment(new SearchFragment(), "search");
		}

	}

	/**
	 * 添加碎片到帧布局 并且添加到回退栈
	 *
	 * @param fragment
	 */
	public void addFragment(Fragment fragment, String tag) {
		// Each fragment is added to the container under its tag and pushed on the back stack under
		// the same name; commit schedules the change rather than running it at once.
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fl_content, fragment, tag);
		ft.addToBackStack(tag);
		ft.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the container's current fragment is an AccountFragment, another AccountFragment is
		// added under the same "account" tag.
		Fragment fragment = fm.findFragmentById(R.id.fl_content);
		if (fragment instanceof AccountFragment) {
			addFragment(new AccountFragment(), "account");
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		// A missing or unknown value falls through to the search tab.
		String mainUi = getIntent().getStringExtra("MainUi");

		Fragment mSearchFragment = this.getSupportFragmentManager().findFragmentByTag("search");
		Fragment mAccountFragment = this.getSupportFragmentManager().findFragmentByTag("account");
		Fragment mTrainGuideFragment = this.getSupportFragmentManager().findFragmentByTag("trainguide");

		// Calling equals on the literal keeps a null extra from throwing.
		if ("search".equals(mainUi)) {
			showFragment(mAccountFragment, mTrainGuideFragment, mSearchFragment);
			mSearch.setChecked(true);
		} else if ("account".equals(mainUi)) {
			showFragment(mSearchFragment, mTrainGuideFragment, mAccountFragment);
			mAccount.setChecked(true);
		} else if ("trainguide".equals(mainUi)) {
			showFragment(mSearchFragment, mAccountFragment, mTrainGuideFragment);
			mTrainGuide.setChecked(true);
		} else {
			showFragment(mAccountFragment, mTrainGuideFragment, mSearchFragment);
			mSearch.setChecked(true);
		}
	}

	@Override
	public void onClick(View v) {
		/** 点击后判断选中哪一个 显示哪一个碎片 */
		Fragment mSearchFragment = fm.findFragmentByTag("search");
		Fragment mAccountFragment = fm.findFragmentByTag("account");
		Fragment mTrainGuideFragment = fm.findFragmentByTag("trainguide");

		// Every case passes the two fragments to hide first and the one to show last.
		switch (v.getId()) {
			case R.id.rb_search:
				showFragment(mAccountFragment, mTrainGuideFragment, mSearchFragment);
				break;
			case R.id.rb_account:
				showFragment(mSearchFragment, mTrainGuideFragment, mAccountFragment);
				break;
			case R.id.rb_train_guide:
				showFragment(mSearchFragment, mAccountFragment, mTrainGuideFragment);
				break;
			default:
				break;
		}
	}

	private void showPopupWindow(View rg_tab) {

		View view = View.inflate(this, R.layout.popwindow, null);
		/** 找到检点id */
		Button mUCP = (Button) view.findViewById(R.id.ib_ucp);
		Button mFAQs = (Button) view.findViewById(R.id.ib_faqs);
		Button mQA = (Button) view.findViewById(R.id.ib_qa);
		/**监听 */
		mUCP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainUi.this, CPActivity.class);
				startActivity(intent);
				mPopupWindow.dismiss();
			}
		});
		mFAQs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainUi.this, FAQsActivity.class);
				startActivity(intent);
				mPopupWindow.dismiss();
			}
		});
		mQA.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainUi.this, QAActivity.class);
				startActivity(intent);
				mPopupWindow.dismiss();
			}
		});

		mPopupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so the popup closes on an outside touch on older platform
		// versions.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.update();
		// Anchored to the bottom-right of the window and raised by the dp_56 dimension.
		mPopupWindow.showAtLocation(rg_tab, Gravity.BOTTOM | Gravity.RIGHT, 0, UiUtils.getDimen(R.dimen.dp_56));

	}

	/**
	 * The arguments come from tag lookups, so all three fragments must already have been added;
	 * the first two are hidden and the third is shown, in one fading transaction.
	 */
	public void showFragment(Fragment fragment1, Fragment fragment2, Fragment fragment3) {

		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.hide(fragment1);
		ft.hide(fragment2);
		ft.show(fragment3);
		ft.commit();
	}

	/**
	 * Time of the last back press that showed the toast; it starts at 0, so the first press always
	 * shows it.
	 */
	private long exitTime;

	/** 双击退出 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click();
		}
		// Only the back key stops here; other keys get the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	private void exitBy2Click() {
		// 判断用户在2秒内是否按了两次back键，是则退出程序
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(MainUi.this, "Click twice to quit.", Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
			mLoading.setVisibility(View.GONE);
		} else {
			finish();
		}
	}
}
