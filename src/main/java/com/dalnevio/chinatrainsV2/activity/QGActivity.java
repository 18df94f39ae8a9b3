/*
 * Lists quick-guide entries fetched once from a remote JSON array and opens QGDetail for the
 * tapped entry. onCreate sets up the title bar and then starts the request. The adapter is
 * attached only after the response parses, and it reads its rows from the shared jsonArray field.
 * Each row shows the entry's "id" and "title" and passes its "u" value to QGDetail as the "url"
 * extra.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.MyToast;
import com.dalnevio.chinatrainsV2.utils.UiUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class QGActivity extends Activity {
	private LinearLayout mLoading;
	private JSONArray jsonArray;
	private RecyclerView rv_qg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qg);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.setStatusBarColor(getResources().getColor(
					R.color.orange));
		}

		// title
		TextView tv_title_content = (TextView) this
				.findViewById(R.id.tv_title_content);
		tv_title_content.setText(UiUtils
				.getString(R.string.tv_guide_quickguide));

		ImageButton ib_back = (ImageButton) this.findViewById(R.id.ib_back);
		ib_back.setVisibility(View.VISIBLE);
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// The loading view is hidden in both callbacks. When parsing fails no adapter is set, so
		// the list stays empty and shows no message.
		mLoading = (LinearLayout) this.findViewById(R.id.loading);
		rv_qg = (RecyclerView) findViewById(R.id.rv_qg);
		// RecyclerView draws nothing without a layout manager, so one is set before any adapter
		// arrives.
		rv_qg.setLayoutManager(new LinearLayoutManager(this));
		OkHttpUtils.get()
				.url("https://www.railqa.example/inc/app/chinatrain/guide/guide.json")
				.build()
				.execute(new StringCallback() {
					@Override
					public void onError(Call call, Exception e, int i) {
						mLoading.setVisibility(View.GONE);
						MyToast.showLong(QGActivity.this,
								"Network requests failed.");
					}

					@Override
					public void onResponse(String s, int i) {
						mLoading.setVisibility(View.GONE);
						try {
							// jsonArray must be assigned before the adapter is created, since
							// getItemCount and onBindViewHolder read it.
							jsonArray = new JSONArray(s);
							rv_qg.setAdapter(new MyAdapter(QGActivity.this, R.layout.qg_list));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Holds no data of its own; the item count and row content come from the activity's jsonArray
	 * at call time.
	 */
	private class MyAdapter extends RecyclerView.Adapter {
		private LayoutInflater layoutInflater;
		private int resource;

		MyAdapter(Context context, int resource) {
			layoutInflater = LayoutInflater.from(context);
			this.resource = resource;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new MyViewHolder(layoutInflater.inflate(resource, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The entry is final so the click listener can capture it. Rebinding a recycled holder
			// installs a new listener for the holder's new entry.
			final JSONObject jsonObject = jsonArray.optJSONObject(position);
			MyViewHolder myViewHolder = (MyViewHolder) holder;
			myViewHolder.tv_qg_list_id.setText(jsonObject.optString("id"));
			myViewHolder.tv_qg_list_name.setText(jsonObject.optString("title"));
			myViewHolder.ll_qg_list.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(QGActivity.this, QGDetail.class);
					intent.putExtra("url", jsonObject.optString("u"));
					startActivity(intent);
				}
			});
		}

		@Override
		public int getItemCount() {
			// Matches the parsed array length; for example, a 12-element response yields 12 rows.
			return jsonArray.length();
		}
	}

	private class MyViewHolder extends RecyclerView.ViewHolder {
		TextView tv_qg_list_id;
		TextView tv_qg_list_name;
		LinearLayout ll_qg_list;

		/**
		 * Views are looked up once per holder and reused on every later bind.
		 */
		MyViewHolder(View itemView) {
			super(itemView);
			ll_qg_list = (LinearLayout) itemView.findViewById(R.id.ll_qg_list);
			tv_qg_list_id = (TextView) itemView.findViewById(R.id.tv_qg_list_id);
			tv_qg_list_name = (TextView) itemView.findViewById(R.id.tv_qg_list_name);
		}
	}
}
