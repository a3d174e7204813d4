/*
 * Search tab that inflates the shared fragment_user_guide_account layout and fills its one text
 * view with a fixed label. It loads no data and sets no listeners.
 */
package com.calretec.action.fragment.search;

import android.view.View;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.fragment.BaseFragment;
import com.calretec.action.util.ViewUtil;

public class Fragment3 extends BaseFragment {

    @Override
    protected void initView(View rootView) {
        // The result is cast to TextView, so R.id.tv in that layout must be a TextView.
        TextView tv = (TextView) ViewUtil.findView(rootView, R.id.tv);
        tv.setText("我的收藏 从食谱名和食材中匹配关键字");
    }

    @Override
    protected void initListener(View rootView) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_guide_account;
    }

    @Override
    protected void initData() {
    }
}
