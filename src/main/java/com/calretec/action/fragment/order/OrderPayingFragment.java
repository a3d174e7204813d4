/*
 * Order tab that only inflates fragment_order_paying. Its view, listener and data hooks from
 * BaseFragment are all empty, so the layout is shown without data or listeners.
 */
package com.calretec.action.fragment.order;

import android.view.View;

import com.calretec.action.R;
import com.calretec.action.fragment.BaseFragment;

public class OrderPayingFragment extends BaseFragment {
    @Override
    protected void initView(View rootView) {

    }

    @Override
    protected void initListener(View rootView) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_order_paying;
    }

    @Override
    protected void initData() {

    }
}
