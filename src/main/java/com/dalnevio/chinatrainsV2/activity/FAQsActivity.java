/*
 * Shows a list of frequently asked questions loaded from the FAQsData.json asset as an expandable
 * list. Each top-level JSON element is a group whose "title" is its header and whose "content" is
 * parsed as an array of question objects, shown as numbered child rows. The adapter reads the
 * activity's jsonArrayFAQsData directly, so that field must be filled before setAdapter runs.
 * Tapping a child row starts FAQsDetail and passes that question object's JSON text as the "data"
 * extra. All groups start expanded, and group clicks are consumed, so a tap cannot collapse a
 * header.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.Tools;
import com.dalnevio.chinatrainsV2.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAQsActivity extends Activity {

	/**
	 * Holds the top-level FAQ array that the adapter indexes by group position; when loading fails
	 * it is an empty array, which gives zero groups.
	 */
	private JSONArray jsonArrayFAQsData;

	private ExpandableListView elv_faq_index;
	private View footer_empty;
	/**
	 * Controls where the empty footer is added: onCreate adds it while this is false, and
	 * getGroupView adds it when binding the last group while this is true, then clears the flag.
	 */
	private boolean lastPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faqs);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.setStatusBarColor(this.getResources().getColor(R.color.orange));
		}

		elv_faq_index = (ExpandableListView) this.findViewById(R.id.elv_faq_index);
		//设置header
		TextView tv_title_content = (TextView) findViewById(R.id.tv_title_content);
		tv_title_content.setText(UiUtils.getString(R.string.tv_faqdetail_header));
		//设置返回
		ImageButton mButton = (ImageButton) findViewById(R.id.ib_back);
		mButton.setVisibility(View.VISIBLE);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Any failure while reading or parsing the asset falls back to an empty array, so the
		// screen shows an empty list instead of crashing.
		try {
			String jsonStringFAQsData = Tools.GetStringFromAssets(FAQsActivity.this, "FAQsData.json");
			jsonArrayFAQsData = new JSONArray(jsonStringFAQsData);
		} catch (Exception e) {
			jsonArrayFAQsData = new JSONArray();
		}

		ListAdapterFAQ faqListAdapter = new ListAdapterFAQ();

		footer_empty = UiUtils.inflateView(R.layout.footer_empty);
		// The footer is added before setAdapter, which ListView requires on older platform
		// versions.
		if (!lastPosition) {
			elv_faq_index.addFooterView(footer_empty);
		}

		elv_faq_index.setGroupIndicator(null);
		elv_faq_index.setAdapter(faqListAdapter);

		// This loop runs before the expand listener is registered; if the listener came first,
		// each expandGroup call would collapse the others and leave only the last group open.
		for (int i = 0; i < faqListAdapter.getGroupCount(); i++) {
			elv_faq_index.expandGroup(i);
		}

		// Returning true marks the click as handled, so the list never toggles the group.
		elv_faq_index.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true; // This way the expander cannot be collapsed
			}
		});

		elv_faq_index.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Expanding one group collapses every other group, so at most one stays open once
				// this listener is active.
				int count = elv_faq_index.getExpandableListAdapter().getGroupCount();
				for (int i = 0; i < count; i++) {
					if (i != groupPosition) {
						elv_faq_index.collapseGroup(i);
					}
				}
			}
		});
	}

	/**
	 * Builds every row from the activity's JSON array; getChild and getGroup return null and all
	 * ids are 0, so callers can rely only on the views it returns.
	 */
	private class ListAdapterFAQ extends BaseExpandableListAdapter {

		private JSONArray jsonArray;

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
								 ViewGroup parent) {

			FaqAnswerViewHolder holder;
			if (convertView == null) {
				holder = new FaqAnswerViewHolder();
				convertView = View.inflate(FAQsActivity.this, R.layout.faq_list_list, null);
				holder.rl_faq_list_list = (RelativeLayout) convertView.findViewById(R.id.rl_faq_list_list);
				holder.tv_faq_list_list_id = (TextView) convertView.findViewById(R.id.tv_faq_list_list_id);
				holder.tv_faq_list_list_content = (TextView) convertView.findViewById(R.id.tv_faq_list_list_content);
				convertView.setTag(holder);
			} else {
				holder = (FaqAnswerViewHolder) convertView.getTag();
			}

			try {
				// The "content" value is read as a string and parsed again each time a child row
				// is bound; optString turns a stored array into its JSON text, so the value can be
				// stored either as an array or as a string.
				JSONObject jsonObject = jsonArrayFAQsData.optJSONObject(groupPosition);
				jsonArray = new JSONArray(jsonObject.optString("content"));
				// Numbers start at 1, so childPosition 0 shows "1".
				holder.tv_faq_list_list_id.setText((childPosition + 1) + "");
				// The question object is captured as JSON text so the click listener can pass it
				// on; FAQsDetail parses it back.
				final String data = jsonArray.optJSONObject(childPosition).toString();
				JSONObject jsonObject1 = new JSONObject(data);
				holder.tv_faq_list_list_content.setText(jsonObject1.optString("q"));

				/**注册监听器*/
				holder.rl_faq_list_list.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FAQsActivity.this, FAQsDetail.class);
						intent.putExtra("data", data);
						startActivity(intent);
					}
				});

			} catch (Exception e) {
				// A missing group object, bad "content" or an index out of range ends here and
				// blanks both labels.
				holder.tv_faq_list_list_id.setText("");
				holder.tv_faq_list_list_content.setText("");
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Returns 0 when the group object is missing or its "content" does not parse, so such
			// a group shows no children.
			try {
				JSONObject jsonObject = jsonArrayFAQsData.optJSONObject(groupPosition);
				return new JSONArray(jsonObject.optString("content")).length();
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			// Fires only while the flag is true and the last group, position length minus 1, is
			// being bound.
			if (groupPosition == jsonArrayFAQsData.length() - 1 && lastPosition) {
				elv_faq_index.addFooterView(footer_empty);
				lastPosition = false;
			}

			FaqViewHolder holder;
			if (convertView == null) {
				holder = new FaqViewHolder();
				convertView = View.inflate(FAQsActivity.this, R.layout.faq_list, null);
				holder.tv_faq_list = (TextView) convertView.findViewById(R.id.tv_faq_list);
				convertView.setTag(holder);
			} else {
				holder = (FaqViewHolder) convertView.getTag();
			}

			try {
				JSONObject jsonObject = jsonArrayFAQsData.optJSONObject(groupPosition);
				// getString throws when "title" is absent, which the catch turns into an empty
				// header.
				holder.tv_faq_list.setText(jsonObject.getString("title"));
			} catch (Exception e) {
				holder.tv_faq_list.setText("");
			}

			return convertView;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			// One group per element of the top-level array.
			return jsonArrayFAQsData.length();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

	}

	/**ViewHolder*/
	private class FaqViewHolder {
		private TextView tv_faq_list;
	}

	/**ViewHolder*/
	private class FaqAnswerViewHolder {
		private RelativeLayout rl_faq_list_list;
		private TextView tv_faq_list_list_id;
		private TextView tv_faq_list_list_content;
	}

}
