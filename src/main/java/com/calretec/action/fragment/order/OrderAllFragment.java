/*
 * Order tab that only inflates fragment_order_all. Its view, listener and data hooks from
 * BaseFragment are all empty, so it shows the layout as it is.
 */
package com.calretec.action.fragment.order;

import android.view.View;

import com.calretec.action.R;
import com.calretec.action.fragment.BaseFragment;

public class OrderAllFragment extends BaseFragment {
    @Override
    protected void initView(View rootView) {

    }

    @Override
    protected void initListener(View rootView) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_order_all;
    }

    @Override
    protected void initData() {

    }
}
