/*
 * Shows a paged list of questions fetched as JSON from a web service, with two tabs, all questions
 * and the ones whose ids this device stored, switched by touching the left or right half of one
 * image. Each tab keeps its own page counter and list, and qaUrl holds the active tab's latest
 * request URL, which refresh and load-more read to pick the tab. getQuestions shows the loader,
 * fetches, then replaces or appends to the tab's list, points arrayListQuestions at it and
 * notifies the adapter, whose getCount and getView read that field. Tapping a row opens QADetail
 * with the row's JSON, and the ask button opens QAAsk.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.MyToast;
import com.dalnevio.chinatrainsV2.utils.SPHelp;
import com.dalnevio.chinatrainsV2.utils.Tools;
import com.dalnevio.chinatrainsV2.utils.UiUtils;
import com.dalnevio.chinatrainsV2.view.OnRefreshListener;
import com.dalnevio.chinatrainsV2.view.RefreshListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONObject;

public class QAActivity extends Activity implements View.OnClickListener {

    private ImageView iv_qa_index_allQuestions;
    private ImageView iv_qa_index_askQuestions;
    private TextView mTvEmpty;
    private RefreshListView lv_qa_index;
    private LinearLayout loading;

    private String allquestionURL;// 全部问题的URL
    private String myQuestionURL;// 我的问题的URL
    private String qaUrl;// 问题的URL
    private String myQAIds;// 自己提出问题的id
    private int allPage = 1;// 全部问题起始页面
    private int myPage = 1;  // 我的问题起始页面
    /**
     * Failures in a row for the current fetch, shared by both tabs; onResponse resets it, and
     * onError resets it when it gives up.
     */
    private int retryCount;

    /**
     * After a switch or a reply this points at allarrayListQuestions or myarrayListQuestions
     * rather than a copy, and the adapter reads it, so reassigning it and calling
     * notifyDataSetChanged changes what the list shows.
     */
    private ArrayList<String> arrayListQuestions = new ArrayList<>(); // 存放问题的集合
    private ArrayList<String> allarrayListQuestions = new ArrayList<>();// 存放全部问题
    private ArrayList<String> myarrayListQuestions = new ArrayList<>(); // 存放我的的问题
    private ArrayAdapterQA arrayAdapterQA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //设置状态栏颜色
            window.setStatusBarColor(getResources().getColor(R.color.orange));
        }

        loading = (LinearLayout) this.findViewById(R.id.loading);
        TextView tv_title = (TextView) this.findViewById(R.id.tv_title_content);
        tv_title.setText(UiUtils.getString(R.string.questions_answers));
        ImageButton ib_back = (ImageButton) this.findViewById(R.id.ib_back);
        ib_back.setVisibility(View.VISIBLE);
        ib_back.setOnClickListener(this);
        iv_qa_index_allQuestions = (ImageView) this.findViewById(R.id.iv_qa_index_allQuestions);
        iv_qa_index_askQuestions = (ImageView) this.findViewById(R.id.iv_qa_index_askQuestions);
        mTvEmpty = (TextView) this.findViewById(R.id.tv_empty);
        lv_qa_index = (RefreshListView) this.findViewById(R.id.lv_qa_index);
        allquestionURL = "https://answers.qaportal.example/inc/iphone/qa2.asp?page=";
        myQuestionURL = "https://answers.qaportal.example/inc/iphone/qa2.asp?op=myQA&ids=";
        // Returning true consumes the touch so ACTION_UP also arrives here and calls performClick;
        // the tab is chosen on ACTION_DOWN from the touch's x.
        iv_qa_index_allQuestions.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The split is the integer half of the width: for a width of 301 the half
                        // is 150, so x 149.9 picks all questions and x 150.0 picks mine, and
                        // exactly one branch runs.
                        if (event.getX() < (v.getWidth() / 2)) {//点击左边按钮全部问题
                            iv_qa_index_allQuestions.setImageResource(R.mipmap.all_questions);
                            qaUrl = allquestionURL + allPage;
                            // A tab that already has rows is shown from memory with no request;
                            // only an empty list triggers a fetch of the current allPage.
                            if (allarrayListQuestions.size() <= 0) {
                                getQuestions(qaUrl);
                            } else {
                                arrayListQuestions = allarrayListQuestions;
                                arrayAdapterQA.notifyDataSetChanged();
                            }
                            arrayListQuestions = allarrayListQuestions;
                            mTvEmpty.setVisibility(View.GONE);
                        }

                        if (event.getX() >= (v.getWidth() / 2)) { // 点击右键按钮我的问题
                            iv_qa_index_allQuestions.setImageResource(R.mipmap.my_questions);
                            // The ids are read again on each touch of the right half and become
                            // the ids= value of the request URL.
                            myQAIds = (String) SPHelp.get(QAActivity.this, "myQAIds", "");
                            qaUrl = myQuestionURL + myQAIds + "&page=" + myPage;
                            if (myarrayListQuestions.size() <= 0) {
                                // With no stored ids no request is sent: the empty message shows
                                // and the adapter is pointed at the empty list.
                                if (!TextUtils.isEmpty(myQAIds)) {
                                    getQuestions(qaUrl);
                                } else {
                                    mTvEmpty.setVisibility(View.VISIBLE);
                                    arrayListQuestions = myarrayListQuestions;
                                    arrayAdapterQA.notifyDataSetChanged();
                                }
                            } else {
                                arrayListQuestions = myarrayListQuestions;
                                arrayAdapterQA.notifyDataSetChanged();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        v.performClick();
                        break;
                }
                return true;
            }
        });

        lv_qa_index.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onDownPullRefresh() { // 下拉刷新
                // The tab is told apart by qaUrl's prefix: an all-questions URL continues with
                // qa2.asp?page= and a my-questions URL with qa2.asp?op=myQA, so neither prefix
                // matches the other. Resetting the page to 1 makes onResponse replace the tab's
                // list instead of appending.
                if (qaUrl.startsWith(allquestionURL)) { // 全部问题下拉刷新
                    allPage = 1;
                    qaUrl = allquestionURL + allPage;
                } else if (qaUrl.startsWith(myQuestionURL)) { // 我的问题下拉刷新
                    myPage = 1;
                    qaUrl = myQuestionURL + myQAIds + "&page=" + myPage;
                }
                getQuestions(qaUrl);
                // The header is hidden as soon as the request is started, not when its reply
                // arrives.
                lv_qa_index.hideHeaderView();
            }

            @Override
            public void onLoadingMore() { // 加载更多
                if (qaUrl.startsWith(allquestionURL)) { // 全部问题加载更多
                    // The counter moves before the request, so onResponse sees a page above 1 and
                    // appends; from allPage 2 the next load fetches page 3.
                    allPage = allPage + 1;
                    qaUrl = allquestionURL + allPage;
                } else if (qaUrl.startsWith(myQuestionURL)) { // 我的问题加载更多
                    myPage = myPage + 1;
                    qaUrl = myQuestionURL + myQAIds + "&page=" + myPage;
                }
                getQuestions(qaUrl);
                lv_qa_index.hideFooterView();
            }
        });
        iv_qa_index_askQuestions.setOnClickListener(this);

        // The adapter is built with no items of its own; its count comes from arrayListQuestions,
        // and it must exist before any reply calls notifyDataSetChanged.
        arrayAdapterQA = new ArrayAdapterQA(QAActivity.this, R.layout.qa_list);//加载list的适配器
        lv_qa_index.setAdapter(arrayAdapterQA);
        // The screen opens on the all-questions tab at page 1.
        qaUrl = allquestionURL + allPage;
        getQuestions(qaUrl);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.iv_qa_index_askQuestions:
                Intent intent = new Intent(this, QAAsk.class);
                startActivity(intent);
                break;
        }
    }


    /**
     * 获取问题信息.
     */
    private void getQuestions(final String url) {
        // The indicator is hidden in onResponse, or once the retries are used up.
        loading.setVisibility(View.VISIBLE);
        OkHttpUtils.get().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed request is tried again at most three times.
                if (retryCount++ < 3) {
                    // The retry requests qaUrl. Failures with retryCount 0, 1 and 2 resend; the
                    // fourth failure in a row finds 3, so the counter resets, the loader hides and
                    // the toast shows.
                    getQuestions(qaUrl);
                } else {
                    retryCount = 0;
                    loading.setVisibility(View.GONE);
                    MyToast.showShort(QAActivity.this, "Network requests failed.");
                }
            }

            @Override
            public void onResponse(String response, int id) {
                retryCount = 0;
                loading.setVisibility(View.GONE);

                if (response != null) {
                    try {
                        JSONObject questions = new JSONObject(response);
                        ArrayList<String> listQuestions;
                        // The reply's "l" field holds the question rows; each row ends up as one
                        // JSON text that getView parses and a row tap passes on.
                        listQuestions = Tools.StringToArrayList(questions.getString("l"));
                        // The tab is the one the request was made for, and the page counter
                        // decides between replacing and appending. For example, allPage 3 adds
                        // page 3's rows after pages 1 and 2.
                        if (url.startsWith(allquestionURL)) { //判断显示哪个页面全部还是我的
                            if (allPage == 1) {
                                allarrayListQuestions = listQuestions;
                            } else {
                                allarrayListQuestions.addAll(listQuestions);
                            }
                            arrayListQuestions = allarrayListQuestions;
                            arrayAdapterQA.notifyDataSetChanged();
                        } else if (url.startsWith(myQuestionURL)) {
                            if (myPage == 1) {
                                myarrayListQuestions = listQuestions;
                            } else {
                                myarrayListQuestions.addAll(listQuestions);
                            }
                            // The empty message depends only on the my-questions list as it stands
                            // after any append.
                            mTvEmpty.setVisibility(myarrayListQuestions.size() <= 0 ? View.VISIBLE : View.GONE);
                            arrayListQuestions = myarrayListQuestions;
                            arrayAdapterQA.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        // On a parse failure the tab lists and the adapter are left as they were,
                        // but the click listener below is still set.
                        System.out.println("MainUi GetQuestions onPostExecute error");
                    }

                    //条目点击事件
                    lv_qa_index.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            //判断该ListView的刷新动画是否正在刷新. false说明没有刷新，则网络刷新等操作
                            if (!RefreshListView.GetRefreshCurrentState()) {
                                // Positions are shifted by one: position 1 opens element 0 of the
                                // shown list.
                                String tempQuest = arrayListQuestions.get(position - 1);
                                Intent intent = new Intent(QAActivity.this, QADetail.class);
                                intent.putExtra("jsonStr", tempQuest);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Reads the activity's arrayListQuestions instead of ArrayAdapter's own storage; each item is
     * a JSON text for one question.
     */
    public class ArrayAdapterQA extends ArrayAdapter<String> {

        private LayoutInflater layoutInflater;
        private int resource;

        public ArrayAdapterQA(Context context, int resource) {
            super(context, resource);
            this.layoutInflater = LayoutInflater.from(context);
            this.resource = resource;
        }

        @Override
        public int getCount() {
            return arrayListQuestions.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            QaViewHolder viewHolder;
            String content;
            String date;
            String name;
            String noOfAnswersQA = "0";
            // A row is inflated only when no view is recycled; reused views bring their
            // QaViewHolder in the tag, so findViewById runs only for new rows.
            if (convertView == null) {
                viewHolder = new QaViewHolder();
                convertView = layoutInflater.inflate(resource, parent, false);

                viewHolder.tv_qa_list_name = (TextView) convertView.findViewById(R.id.tv_qa_list_name);
                viewHolder.tv_qa_list_date = (TextView) convertView.findViewById(R.id.tv_qa_list_date);
                viewHolder.tv_qa_list_content = (TextView) convertView.findViewById(R.id.tv_qa_list_content);
                viewHolder.tv_qa_list_count = (TextView) convertView.findViewById(R.id.tv_qa_list_count);
                viewHolder.iv_qa_index_arrow = (ImageView) convertView.findViewById(R.id.iv_qa_index_arrow);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (QaViewHolder) convertView.getTag();
            }

            try {
                JSONObject qaData = new JSONObject(arrayListQuestions.get(position));

                // Missing keys give empty text through optString; c, d, u and a fill content,
                // date, name and answer count.
                content = qaData.optString("c");
                date = qaData.optString("d");
                name = qaData.optString("u");
                noOfAnswersQA = qaData.optString("a");

                viewHolder.tv_qa_list_name.setText(name);
                viewHolder.tv_qa_list_date.setText(date);
                viewHolder.tv_qa_list_content.setText(content);
                viewHolder.tv_qa_list_count.setText(noOfAnswersQA);
                viewHolder.iv_qa_index_arrow.setBackgroundResource(R.mipmap.arrow_right_enabled);

            } catch (Exception e) {
                // A row that is not valid JSON keeps the texts of the recycled view it reuses, or
                // the layout's defaults for a new one.
                System.out.println("Index ArrayAdapterQA set ViewHolder error");
            }
            return convertView;
        }
    }

    public class QaViewHolder {
        public TextView tv_qa_list_name;
        public TextView tv_qa_list_date;
        public TextView tv_qa_list_content;
        public TextView tv_qa_list_count;
        public ImageView iv_qa_index_arrow;

    }

}
