/*
 * Shows one question with its answers and lets the user post a new answer. initQADetail reads the
 * question from the "jsonStr" intent extra, fills the header views and builds the answer list from
 * its "r" field. The id it stores ties the later requests to this question. Tapping the answer
 * icon reveals the input panel, and the done button sends the text through submitAnswer, which
 * retries on network failure and on success calls refreshAnswer to reload the list. The adapter
 * reads the outer arrayListAnswers field on every call, so replacing that list and notifying the
 * adapter redraws the rows.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.MyToast;
import com.dalnevio.chinatrainsV2.utils.Tools;
import com.dalnevio.chinatrainsV2.utils.UiUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONObject;

public class QADetail extends Activity implements View.OnClickListener {
    private ImageView iv_qa_detail_answer;
    private TextView tv_qa_detail_name;
    private TextView tv_qa_detail_date;
    private TextView tv_qa_detail_content;
    private TextView tv_qa_detail_count;
    private ListView lv_qa_detail;
    private LinearLayout ll_qa_detail;
    private EditText et_qa_detail_answer;
    private Button bt_qa_detail_done;
    /**
     * Loading overlay, shown while a request is in flight and hidden again in every callback.
     */
    private LinearLayout mLoading;

    /**
     * Question id from the "id" key of the incoming JSON; sent as commtID when posting and as id
     * when reloading the answers.
     */
    private String id;
    /**
     * The adapter reads each element as a JSON object string with "u", "d" and "c" keys.
     * refreshAnswer replaces the whole list rather than changing it in place.
     */
    private ArrayList<String> arrayListAnswers;
    private ArrayAdapterAnswer arrayAdapterAnswer;
    /**
     * Counts consecutive failed submissions; it returns to 0 on any response and when the retry
     * limit is reached.
     */
    private int retryCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qa_detail);

        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.orange));
        }
        // title
        TextView tv_title_content = (TextView) this.findViewById(R.id.tv_title_content);
        tv_title_content.setText(UiUtils.getString(R.string.questions_answers));

        ImageButton ib_back = (ImageButton) this.findViewById(R.id.ib_back);
        ib_back.setOnClickListener(this);
        ib_back.setVisibility(View.VISIBLE);

        mLoading = (LinearLayout) this.findViewById(R.id.loading);

        // Runs after setContentView, so every findViewById inside it resolves against the
        // qa_detail layout.
        initQADetail();
    }

    public void initQADetail() {
        // Question serialized by the caller. When it is missing or empty, the views stay as laid
        // out and no adapter is attached.
        String jsonStr = getIntent().getStringExtra("jsonStr");

        iv_qa_detail_answer = (ImageView) this.findViewById(R.id.iv_qa_detail_answer);
        tv_qa_detail_name = (TextView) this.findViewById(R.id.tv_qa_detail_name);
        tv_qa_detail_date = (TextView) this.findViewById(R.id.tv_qa_detail_date);
        tv_qa_detail_content = (TextView) this.findViewById(R.id.tv_qa_detail_content);
        tv_qa_detail_count = (TextView) this.findViewById(R.id.tv_qa_detail_count);
        lv_qa_detail = (ListView) this.findViewById(R.id.lv_qa_detail);
        ll_qa_detail = (LinearLayout) this.findViewById(R.id.ll_qa_detail);
        et_qa_detail_answer = (EditText) this.findViewById(R.id.et_qa_detail_answer);
        bt_qa_detail_done = (Button) this.findViewById(R.id.bt_qa_detail_done);

        iv_qa_detail_answer.setOnClickListener(this);
        bt_qa_detail_done.setOnClickListener(this);

        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonStr);
                // The short keys map to the question fields: u is the name, d the date, c the
                // content, a the answer count and r the answers.
                id = jsonObject.optString("id");
                String name = jsonObject.optString("u");
                String date = jsonObject.optString("d");
                String content = jsonObject.optString("c");
                String count = jsonObject.optString("a");

                tv_qa_detail_name.setText(name);
                tv_qa_detail_date.setText(date);
                tv_qa_detail_content.setText(content);
                tv_qa_detail_count.setText(count);

                String answers = jsonObject.optString("r");
                // The answer list must exist before the adapter is attached, because getCount
                // reads its size directly.
                arrayListAnswers = Tools.StringToArrayList(answers);

                // Only the row layout is passed, with no backing list; rows come from
                // arrayListAnswers through the overridden getCount and getView.
                arrayAdapterAnswer = new ArrayAdapterAnswer(this, R.layout.qa_detaillist);
                lv_qa_detail.setAdapter(arrayAdapterAnswer);
            } catch (Exception e) {
                // Malformed JSON leaves the screen partly filled and is only printed to standard
                // output.
                System.out.println("QADetail initQADetail error");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.iv_qa_detail_answer:
                // Reveals the answer input panel; only a successful submission hides it again.
                ll_qa_detail.setVisibility(View.VISIBLE);
                break;
            case R.id.bt_qa_detail_done:
                // Blank input stops here with a toast, so no request is made for an empty answer.
                if (TextUtils.isEmpty(UiUtils.getText(et_qa_detail_answer))) {
                    MyToast.showShort(this, "Please fill in your answer.");
                } else {
                    // Hides the soft keyboard before the loading overlay appears.
                    closeKeybord(bt_qa_detail_done);

                    // The answer text and user name go through the single-argument
                    // URLEncoder.encode, which uses the platform default charset. The id is
                    // appended unencoded.
                    String url = "https://www.railqa.example/inc/QA/_api/ajaxhandler.ashx?cmd=QA&" +
                            "op=newAnswer&" +
                            "commtID=" + id + "&" +
                            "content=" + URLEncoder.encode(UiUtils.getText(et_qa_detail_answer)) + "&" +
                            "userID=0&userName=" + URLEncoder.encode("android user") + "&country=";
                    submitAnswer(url);
                }
                break;
            default:
                break;
        }
    }

    private void submitAnswer(String url) {
        mLoading.setVisibility(View.VISIBLE);
        OkHttpUtils.get().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                // The overlay is hidden first because a resend shows it again inside submitAnswer.
                mLoading.setVisibility(View.GONE);
                // A failed answer is sent again at most three times.
                if (retryCount++ >= 3) {
                    retryCount = 0;
                    MyToast.showShort(QADetail.this, "Network requests failed.");
                    return;
                }

                // The URL is rebuilt from the current field text, which is still present because
                // the field is cleared only on success.
                String url = "https://www.railqa.example/inc/QA/_api/ajaxhandler.ashx?cmd=QA&" +
                        "op=newAnswer&" +
                        "commtID=" + id + "&" +
                        "content=" + URLEncoder.encode(UiUtils.getText(et_qa_detail_answer)) + "&" +
                        "userID=0&userName=" + URLEncoder.encode("android user") + "&country=";
                submitAnswer(url);
            }

            @Override
            public void onResponse(String s, int i) {
                mLoading.setVisibility(View.GONE);
                // Any response, even one that reports an error, ends the retry sequence.
                retryCount = 0;

                if (!TextUtils.isEmpty(s)) {
                    try {
                        // One character is stripped from each end before parsing, so the body must
                        // be a JSON object wrapped in exactly one extra character per side. A
                        // one-character body makes substring throw, and the catch below handles
                        // it.
                        String str = s.substring(1, s.length() - 1);
                        JSONObject jsonObject = new JSONObject(str);
                        // Only the exact string "false" counts as success; a missing isError key
                        // takes the error branch.
                        if (jsonObject.optString("isError").equals("false")) {
                            Toast.makeText(QADetail.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                            // The panel closes and the field is emptied, so the next answer starts
                            // blank.
                            ll_qa_detail.setVisibility(View.GONE);
                            et_qa_detail_answer.setText("");

                            // Reloads this question's full answer list from a separate host.
                            String url = "https://answers.railqa.example/inc/iphone/answersList.asp?id=" + id;
                            refreshAnswer(url);
                        } else {
                            Toast.makeText(QADetail.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        System.out.println("QADetail SubmitAnswer onPostExecute error");
                    }
                }
            }
        });
    }

    /**
     * Replaces the answer list with the server's current one and updates the count label. On
     * failure only the overlay is hidden and the old list stays.
     */
    private void refreshAnswer(String url) {
        mLoading.setVisibility(View.VISIBLE);
        OkHttpUtils.get().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                mLoading.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String s, int i) {
                mLoading.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(s)) {
                    // A new list object is assigned. notifyDataSetChanged is enough here because
                    // the adapter reads the field, not a copy of its own.
                    arrayListAnswers = Tools.StringToArrayList(s);
                    arrayAdapterAnswer.notifyDataSetChanged();
                    // The label is rebuilt from the new list size; for example, five parsed
                    // elements show "Answers: 5".
                    tv_qa_detail_count.setText("Answers: " + arrayListAnswers.size());
                }
            }
        });
    }

    /**
     * Backed by the outer arrayListAnswers instead of ArrayAdapter's own storage, so that list
     * must be non-null whenever the ListView asks for rows.
     */
    public class ArrayAdapterAnswer extends ArrayAdapter<String> {
        private LayoutInflater layoutInflater;
        private int resource;

        public ArrayAdapterAnswer(Context context, int resource) {
            super(context, resource);
            layoutInflater = LayoutInflater.from(context);
            this.resource = resource;
        }

        @Override
        public int getCount() {
            return arrayListAnswers.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered. Its TextViews are cached in
            // a ViewHolder tag so later binds skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(resource, parent, false);
                holder.tv_qa_detaillist_name = (TextView) convertView.findViewById(R.id.tv_qa_detaillist_name);
                holder.tv_qa_detaillist_date = (TextView) convertView.findViewById(R.id.tv_qa_detaillist_date);
                holder.tv_qa_detaillist_content = (TextView) convertView.findViewById(R.id.tv_qa_detaillist_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // Each element is parsed again on every bind; nothing is cached between calls.
                JSONObject jsonObject = new JSONObject(arrayListAnswers.get(position));
                String content = jsonObject.optString("c");
                String date = jsonObject.optString("d");
                String name = jsonObject.optString("u");
                holder.tv_qa_detaillist_name.setText(name);
                holder.tv_qa_detaillist_date.setText(date);
                holder.tv_qa_detaillist_content.setText(content);
            } catch (Exception e) {
                System.out.println("ViewHolder error");
                // All three fields are blanked so that a recycled row does not keep the text of
                // the answer it showed before.
                holder.tv_qa_detaillist_name.setText("");
                holder.tv_qa_detaillist_date.setText("");
                holder.tv_qa_detaillist_content.setText("");
            }
            return convertView;
        }

    }

    /**
     * Holds one row's three TextViews and is attached to the row view with setTag.
     */
    public class ViewHolder {
        public TextView tv_qa_detaillist_name;
        public TextView tv_qa_detaillist_date;
        public TextView tv_qa_detaillist_content;
    }


    // close Keybord
    private void closeKeybord(View v) {
        // The given view's window token picks the window whose keyboard is hidden; flag 0 asks for
        // no special behaviour.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
