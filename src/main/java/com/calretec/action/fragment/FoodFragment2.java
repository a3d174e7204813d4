/*
 * A fragment that supplies only its layout, fragment_food2, and leaves every BaseFragment init
 * hook empty.
 */
package com.calretec.action.fragment;

import android.view.View;

import com.calretec.action.R;

public class FoodFragment2 extends BaseFragment {


    @Override
    protected void initView(View view) {

    }

    @Override
    protected void initListener(View view) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_food2;
    }

    @Override
    protected void initData() {

    }
}
