/*
 * Shows five lists of Chinese phrases, each filled from a set of parallel static arrays in
 * StringArray: a title, a content text and an asset file name, all indexed by row position. Each
 * row has a button that plays its asset through one MediaPlayer owned by the activity. The player
 * is created in onCreate, shared by all five adapters and released in onDestroy. Tapping any row
 * resets it, so starting a new clip always stops the one playing. The five adapters are identical
 * except for which arrays they read.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.StringArray;
import com.dalnevio.chinatrainsV2.utils.UiUtils;
import com.dalnevio.chinatrainsV2.view.MyListView;

import java.io.IOException;

public class CPActivity extends Activity {
	/**
	 * Single player shared by every row of every list, so only one clip can play at a time.
	 */
	private MediaPlayer mMp;
	private MyListView mLlFive;
	private MyListView mLlFour;
	private MyListView mLlThree;
	private MyListView mLlTwo;
	private MyListView mLlOne;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cp);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.setStatusBarColor(getResources().getColor(R.color.orange));

		}
		// 初始化标题
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_content);
		tvTitle.setText(UiUtils.getString(R.string.useful_chinese_phrases));
		ImageButton ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibBack.setVisibility(View.VISIBLE);
		ibBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});
		// 初始化组件
		mLlOne = (MyListView) findViewById(R.id.lv_one);
		mLlTwo = (MyListView) findViewById(R.id.lv_two);
		mLlThree = (MyListView) findViewById(R.id.lv_three);
		mLlFour = (MyListView) findViewById(R.id.lv_four);
		mLlFive = (MyListView) findViewById(R.id.lv_five);
		ScrollView sv = (ScrollView) findViewById(R.id.sv);
		// Asks the scroll view to start at its top rather than at whichever child takes focus.
		sv.smoothScrollTo(0, 0);
		mMp = new MediaPlayer();
		initDite();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The shared player holds native resources until it is released.
		mMp.release();
	}

	private void initDite() {
		// Each list gets its own adapter; the list views are not shown to change any of this.
		mLlOne.setAdapter(new OneAdapter());
		mLlTwo.setAdapter(new TwoAdapter());
		mLlThree.setAdapter(new ThreeAdapter());
		mLlFour.setAdapter(new FourAdapter());
		mLlFive.setAdapter(new FiveAdapter());
	}

	private class OneAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			// The row count is one less than the title array length. For example, a 6-entry title
			// array gives rows 0 to 4, and the last title is never displayed. The content and file
			// arrays must have at least that many entries.
			return StringArray.one_title.length - 1;
		}

		@Override
		public Object getItem(int position) {
			// Both the item and the id come from the row position, which also indexes the content
			// and file arrays.
			return StringArray.one_title[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is not reused, so each row gets
			// its own listener bound to its final position.
			View view = UiUtils.inflateView(R.layout.item_useful_chinese_phrases);
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
			tvTitle.setText(StringArray.one_title[position]);
			TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
			tvContent.setText(StringArray.one_content[position]);

			final ImageButton ib_video = (ImageButton) view.findViewById(R.id.ib_video);
			ib_video.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reset returns the shared player to its idle state, which stops any clip
					// started from another row before a new source is set.
					mMp.reset();
					AssetFileDescriptor fileDescriptor;
					try {
						// The file is opened from the APK assets. Assets can sit inside the
						// package file, so the player needs the descriptor together with its start
						// offset and length, not just a path.
						fileDescriptor = getAssets().openFd(StringArray.one_mp4[position]);
						mMp.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
						// The descriptor is closed once setDataSource has taken it, before prepare
						// runs.
						fileDescriptor.close();
						// prepare runs synchronously on the UI thread before start.
						mMp.prepare();
						mMp.start();
					} catch (IOException e) {
						Log.e("err", e.getMessage());
						e.printStackTrace();
					}
					// Runs after the try block, so the icon changes whether or not loading
					// succeeded.
					ib_video.setImageResource(R.mipmap.use_open);
					// The shared player holds only one completion listener. Each tap replaces it,
					// so only the most recently tapped button is switched back to the finished
					// icon.
					mMp.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							ib_video.setImageResource(R.mipmap.use_over);
						}
					});
				}
			});

			return view;
		}

	}

	private class TwoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Same pattern as the first list, reading the two_ arrays, with one row fewer than
			// two_title has entries.
			return StringArray.two_title.length - 1;
		}

		@Override
		public Object getItem(int position) {
			return StringArray.two_title[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = UiUtils.inflateView(R.layout.item_useful_chinese_phrases);
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
			tvTitle.setText(StringArray.two_title[position]);
			TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
			tvContent.setText(StringArray.two_content[position]);

			final ImageButton ib_video = (ImageButton) view.findViewById(R.id.ib_video);
			ib_video.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mMp.reset();
					AssetFileDescriptor fileDescriptor;
					try {
						fileDescriptor = getAssets().openFd(StringArray.two_mp4[position]);
						mMp.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
						fileDescriptor.close();
						mMp.prepare();
						mMp.start();
					} catch (IOException e) {
						Log.e("err", e.getMessage());
						e.printStackTrace();
					}
					ib_video.setImageResource(R.mipmap.use_open);
					mMp.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							ib_video.setImageResource(R.mipmap.use_over);
						}
					});
				}
			});

			return view;
		}

	}

	private class ThreeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return StringArray.three_title.length - 1;
		}

		@Override
		public Object getItem(int position) {
			// Unlike the first two adapters, getItem here returns the content text rather than the
			// title; getView does not use it.
			return StringArray.three_content[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows read three_title, three_content and three_mp4 at the same position, so the
			// three arrays must stay aligned.
			View view = UiUtils.inflateView(R.layout.item_useful_chinese_phrases);
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
			tvTitle.setText(StringArray.three_title[position]);
			TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
			tvContent.setText(StringArray.three_content[position]);

			final ImageButton ib_video = (ImageButton) view.findViewById(R.id.ib_video);
			ib_video.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mMp.reset();
					AssetFileDescriptor fileDescriptor;
					try {
						fileDescriptor = getAssets().openFd(StringArray.three_mp4[position]);
						mMp.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
						fileDescriptor.close();
						mMp.prepare();
						mMp.start();
					} catch (IOException e) {
						Log.e("err", e.getMessage());
						e.printStackTrace();
					}
					ib_video.setImageResource(R.mipmap.use_open);
					mMp.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							ib_video.setImageResource(R.mipmap.use_over);
						}
					});
				}
			});
			return view;
		}

	}

	private class FourAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Four_title minus one rows; each row plays four_mp4 at its position through the
			// shared player.
			return StringArray.four_title.length - 1;
		}

		@Override
		public Object getItem(int position) {
			return StringArray.four_content[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = UiUtils.inflateView(R.layout.item_useful_chinese_phrases);

			TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
			tvTitle.setText(StringArray.four_title[position]);
			TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
			tvContent.setText(StringArray.four_content[position]);

			final ImageButton ib_video = (ImageButton) view.findViewById(R.id.ib_video);
			ib_video.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mMp.reset();
					AssetFileDescriptor fileDescriptor;
					try {
						fileDescriptor = getAssets().openFd(StringArray.four_mp4[position]);
						mMp.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
						fileDescriptor.close();
						mMp.prepare();
						mMp.start();
					} catch (IOException e) {
						Log.e("err", e.getMessage());
						e.printStackTrace();
					}
					ib_video.setImageResource(R.mipmap.use_open);
					mMp.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							ib_video.setImageResource(R.mipmap.use_over);
						}
					});
				}
			});
			return view;
		}

	}

	private class FiveAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The fifth list follows the same layout and playback steps, reading the five_ arrays.
			return StringArray.five_title.length - 1;
		}

		@Override
		public Object getItem(int position) {

			return StringArray.five_content[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = UiUtils.inflateView(R.layout.item_useful_chinese_phrases);
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
			tvTitle.setText(StringArray.five_title[position]);
			TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
			tvContent.setText(StringArray.five_content[position]);

			final ImageButton ib_video = (ImageButton) view.findViewById(R.id.ib_video);
			ib_video.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mMp.reset();
					AssetFileDescriptor fileDescriptor;
					try {
						// Each tap reopens the asset, so repeated taps restart the clip from its
						// beginning.
						fileDescriptor = getAssets().openFd(StringArray.five_mp4[position]);
						mMp.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
						fileDescriptor.close();
						mMp.prepare();
						mMp.start();
					} catch (IOException e) {
						Log.e("err", e.getMessage());
						e.printStackTrace();
					}
					ib_video.setImageResource(R.mipmap.use_open);
					mMp.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							ib_video.setImageResource(R.mipmap.use_over);
						}
					});
				}
			});
			return view;
		}

	}
}
