/*
 * Sends a new question with the asker's name and nationality as URL-encoded query parameters of a
 * GET request, resending up to three times on network failure. The reply has its first and last
 * character removed before it is parsed as JSON, and only isError "false" counts as accepted. On
 * acceptance the returned id is added to the comma-separated "myQAIds" preference, which the
 * question list reads by that key for its my-questions tab, and the screen closes.
 */
package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.utils.MyToast;
import com.dalnevio.chinatrainsV2.utils.UiUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.URLEncoder;

import okhttp3.Call;

import org.json.JSONObject;

public class QAAsk extends Activity implements View.OnClickListener {

    private EditText et_qa_ask_questions;
    private EditText et_qa_ask_name;
    private EditText et_qa_ask_country;
    private Button bt_qa_ask_submit;
    private String submitQuestionUrl;
    /**
     * Failed submissions in a row; reset on any reply and once the third resend has failed.
     */
    private int retryCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qa_ask);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //设置状态栏颜色
            window.setStatusBarColor(getResources().getColor(R.color.orange));
        }

        TextView tv_title = (TextView) this.findViewById(R.id.tv_title_content);
        tv_title.setText(UiUtils.getString(R.string.ask_questions));
        ImageButton ib_back = (ImageButton) this.findViewById(R.id.ib_back);
        ib_back.setVisibility(View.VISIBLE);
        et_qa_ask_questions = (EditText) this.findViewById(R.id.et_qa_ask_questions);
        et_qa_ask_name = (EditText) this.findViewById(R.id.et_qa_ask_name);
        et_qa_ask_country = (EditText) this.findViewById(R.id.et_qa_ask_country);
        bt_qa_ask_submit = (Button) this.findViewById(R.id.bt_qa_ask_submit);
        // The question fields are appended to this base URL in onClick and again in each retry.
        submitQuestionUrl = "https://www.qaportal.example/inc/QA/_api/ajaxhandler.ashx?cmd=QAActivity&op=newQuestion&typeid=1&pageid=3241&fromtype=0&askTopic=&userID=0&email=";

        ib_back.setOnClickListener(this);
        bt_qa_ask_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.bt_qa_ask_submit: // 提交问题
                // Fields are checked in order and only the first empty one is reported; a request
                // goes out only when all three have text.
                if (TextUtils.isEmpty(UiUtils.getText(et_qa_ask_questions))) {
                    MyToast.showShort(this, "Please fill in your question.");
                } else if (TextUtils.isEmpty(UiUtils.getText(et_qa_ask_name))) {
                    MyToast.showShort(this, "Please fill in your name.");
                } else if (TextUtils.isEmpty(UiUtils.getText(et_qa_ask_country))) {
                    MyToast.showShort(this, "Please fill in your nationality.");
                } else {
                    // Each value is encoded with URLEncoder's form encoding, so a space becomes +
                    // and an & typed in a field cannot split the query.
                    submitQuestion(submitQuestionUrl + "&content="
                            + URLEncoder.encode(UiUtils.getText(et_qa_ask_questions)) + "&userName="
                            + URLEncoder.encode(UiUtils.getText(et_qa_ask_name)) + "&country="
                            + URLEncoder.encode(UiUtils.getText(et_qa_ask_country)));
                }
                break;
        }
    }

    private void submitQuestion(String url) {
        OkHttpUtils.get().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed submission is tried again at most three times.
                if (retryCount++ >= 3) {
                    retryCount = 0;
                    MyToast.showShort(QAAsk.this, "Network requests failed.");
                    return;
                }
                // The retry rebuilds the URL from the fields as they read now, so text edited
                // during the wait is what gets sent.
                submitQuestion(submitQuestionUrl + "&content="
                        + URLEncoder.encode(UiUtils.getText(et_qa_ask_questions)) + "&userName="
                        + URLEncoder.encode(UiUtils.getText(et_qa_ask_name)) + "&country="
                        + URLEncoder.encode(UiUtils.getText(et_qa_ask_country)));
            }

            @Override
            public void onResponse(String result, int id) {
                retryCount = 0;
                try {
                    //去除两边的括号才能转成json格式
                    result = result.substring(1, result.length() - 1);
                    JSONObject object = new JSONObject(result);
                    // Only an explicit "false" counts as accepted. Any other value leaves the form
                    // open, saves nothing and says so.
                    if (object.optString("isError").equals("false")) {
                        SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
                        String myQAIds = config.getString("myQAIds", "");
                        if (!myQAIds.equals("")) {
                            // Ids are comma-joined: stored "12" and a new id 15 give "12,15",
                            // which QAActivity places after ids= in its my-questions URL.
                            myQAIds = myQAIds + "," + object.optString("id"); // Add your QA id to SharedPreferences
                        } else {
                            myQAIds = object.optString("id");
                        }
                        SharedPreferences.Editor editor = config.edit();
                        editor.remove("myQAIds");
                        editor.putString("myQAIds", myQAIds);
                        // commit writes synchronously before finish, so the stored ids already
                        // include this one when the list screen next reads them.
                        editor.commit();
                        MyToast.showShort(QAAsk.this, "Your question has submitted. Please wait for our examination and verification.");
                        finish();
                    } else {
                        MyToast.showShort(QAAsk.this, "Your question could not be submitted.");
                    }
                } catch (Exception e) {
                    // A parse or storage failure is reported like a rejected question, and the
                    // form stays open.
                    System.out.println("onPostExecute error");
                    MyToast.showShort(QAAsk.this, "Your question could not be submitted.");
                }
            }
        });
    }
}
