/*
 * Builds the train guide screen: a titled layout with four text links, each opening its own guide
 * activity. initView inflates the layout and makes the fragment the click listener for all four
 * links, and onClick starts the activity that matches the clicked view's id. The fragment keeps no
 * state of its own.
 */
package com.dalnevio.chinatrainsV2.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalnevio.chinatrainsV2.R;
import com.dalnevio.chinatrainsV2.activity.CPActivity;
import com.dalnevio.chinatrainsV2.activity.FAQsActivity;
import com.dalnevio.chinatrainsV2.activity.QAActivity;
import com.dalnevio.chinatrainsV2.activity.QGActivity;
import com.dalnevio.chinatrainsV2.base.BaseFragment;

public class TrainGuideFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected View initView() {
        // The views are found in the newly inflated layout and kept only as local variables, since
        // nothing reads them after the listeners are set.
        View view = View.inflate(mActivity, R.layout.fragment_train_guide, null);
        TextView tv_title_content= (TextView) view.findViewById(R.id.tv_title_content);
        tv_title_content.setText("Train Guide");
        TextView tv_guide_quickguide = (TextView) view.findViewById(R.id.tv_guide_quickguide);
        TextView tv_guide_ucp = (TextView) view.findViewById(R.id.tv_guide_ucp);
        TextView tv_guide_faqs = (TextView) view.findViewById(R.id.tv_guide_faqs);
        TextView tv_guide_qa = (TextView) view.findViewById(R.id.tv_guide_qa);
        tv_guide_quickguide.setOnClickListener(this);
        tv_guide_ucp.setOnClickListener(this);
        tv_guide_faqs.setOnClickListener(this);
        tv_guide_qa.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // There is no default case, so clicks from any other view are ignored; each link starts
        // its activity with a plain Intent that carries no extras.
        switch (v.getId()){
            case R.id.tv_guide_quickguide:
                Intent qgActivity = new Intent(mActivity, QGActivity.class);
                startActivity(qgActivity);
                break;
            case R.id.tv_guide_ucp:
                Intent cyActivity = new Intent(mActivity, CPActivity.class);
                startActivity(cyActivity);
                break;
            case R.id.tv_guide_faqs:
                Intent fqsActivity = new Intent(mActivity, FAQsActivity.class);
                startActivity(fqsActivity);
                break;
            case R.id.tv_guide_qa:
                Intent qaActivity = new Intent(mActivity, QAActivity.class);
                startActivity(qaActivity);
                break;
        }
    }
}
