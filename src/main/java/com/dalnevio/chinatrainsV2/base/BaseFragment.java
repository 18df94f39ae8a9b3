/*
 * Base for tab fragments: onCreateView returns whatever initView builds, and initData runs later
 * in onActivityCreated, once the host activity exists. Subclasses fill their views there.
 * mActivity is set in onCreate, before either hook runs.
 */
package com.dalnevio.chinatrainsV2.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A tab of MainUi: initView builds the view, initData fills it once the activity exists.
 */
public abstract class BaseFragment extends Fragment {
    protected Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    protected abstract View initView();

    /**
     * The default does nothing, so a subclass overrides this only if it has data to load.
     */
    protected void initData() {
    }
}
