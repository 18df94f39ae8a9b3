/*
 * Shows a single FAQ entry received as JSON text in the "data" extra, with "q" as the question and
 * "a" as the answer. When "url" is not empty it is parsed as an array of objects holding "text"
 * and "url", and each text inside the answer becomes a tappable span that opens FAQsMore.
 * initViews must run before initData, because initData writes to the text views that initViews
 * looks up.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAQsDetail extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faqs_detail);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.setStatusBarColor(this.getResources().getColor(R.color.orange));
		}

		initViews();
		initData();

	}

	private TextView tv_faqs_detail_question;
	private TextView tv_faqs_detail_answer;

	private void initViews() {
		//设置header
		TextView tv_title_content = (TextView) findViewById(R.id.tv_title_content);
		ImageButton mButton = (ImageButton) findViewById(R.id.ib_back);
		tv_title_content.setText(UiUtils.getString(R.string.tv_faqdetail_header));
		//设置返回
		mButton.setVisibility(View.VISIBLE);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tv_faqs_detail_question = (TextView) findViewById(R.id.tv_faqs_detail_question);
		tv_faqs_detail_answer = (TextView) findViewById(R.id.tv_faqs_detail_answer);

	}

	private void initData() {
		try {
			Intent intent = getIntent();
			String data = intent.getStringExtra("data");

			JSONObject jsonObject = new JSONObject(data);
			tv_faqs_detail_question.setText(jsonObject.optString("q"));
			// The plain answer is set first, so it stays visible even if building the links below
			// fails.
			tv_faqs_detail_answer.setText(jsonObject.optString("a"));

			String urlString = jsonObject.optString("url");
			final String answer = jsonObject.optString("a");

			// optString returns an empty string for a missing key, so in practice this checks only
			// that "url" is not empty.
			if (urlString != null && !urlString.isEmpty() && !urlString.equals("")) {
				SpannableString spannableString = new SpannableString(answer);
				JSONArray jsonArray = new JSONArray(urlString);
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.optJSONObject(i);
					final String text = jsonObject.optString("text");
					final String linkUrl = jsonObject.optString("url");

					spannableString.setSpan(
							new Clickable(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(FAQsDetail.this, FAQsMore.class);
									if (linkUrl.contains("https")) {
										intent.putExtra("url", linkUrl);
									} else {
										intent.putExtra("url", "file:///android_asset/TrainDetailHTML/" + linkUrl);
									}
									startActivity(intent);
								}
							}), answer.indexOf(text), answer.indexOf(text) + text.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				}

				tv_faqs_detail_answer.setText(spannableString);
				// LinkMovementMethod is needed for the clickable spans to receive taps.
				tv_faqs_detail_answer.setMovementMethod(LinkMovementMethod.getInstance());
			}

		} catch (Exception e) {
			// Any parse or span failure is only logged; the views keep whatever text was already
			// set.
			Log.e("FAQsDetail", "initData error");
		}
	}

	/**
	 * Wraps a View.OnClickListener as a ClickableSpan, forwarding each click, and keeps
	 * ClickableSpan's default link styling.
	 */
	private class Clickable extends ClickableSpan implements View.OnClickListener {
		private final View.OnClickListener mListener;

		private Clickable(View.OnClickListener l) {
			mListener = l;
		}

		public void onClick(View v) {
			mListener.onClick(v);
		}
	}
}
