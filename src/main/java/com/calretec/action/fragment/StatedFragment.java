/*
 * Base fragment that keeps a subclass's view state in its own arguments Bundle so the state
 * outlives the view. Both onDestroyView and onSaveInstanceState capture the state through the
 * onSaveViewState hook and store it under a fixed key. onActivityCreated reads that key back: if a
 * Bundle is found, it is passed to onRestoreViewState; otherwise loadData is called for a fresh
 * load. Subclasses override only the three empty hooks.
 */
package com.calretec.action.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class StatedFragment extends Fragment {
    /**
     * 用来暂时存储FragmentView的状态，用于store/restore
     */
    Bundle savedViewState;

    /**
     * Arguments can only be set before the fragment is attached, so the empty Bundle is created
     * here. This gives the save and restore helpers a Bundle to write into.
     */
    public StatedFragment() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    private void saveViewState() {
        // When the view no longer exists, the state captured earlier is kept and written again
        // rather than replaced.
        if (getView() != null) {
            savedViewState = createViewState();
        }
        if (savedViewState != null) {
            // The framework keeps the arguments Bundle with the fragment, so state stored under
            // this key survives view destruction and fragment recreation.
            getArguments().putBundle("internalSavedViewState8954201239547", savedViewState);
        }
    }

    private boolean tryRestoreViewState() {
        savedViewState = getArguments().getBundle("internalSavedViewState8954201239547");
        boolean result = false;
        if (savedViewState != null) {
            restoreViewState();
            result = true;
        }
        return result;
    }

    private void restoreViewState() {
        if (savedViewState != null) {
            onRestoreViewState(savedViewState);
        }
    }

    private Bundle createViewState() {
        Bundle outState = new Bundle();
        onSaveViewState(outState);
        return outState;
    }

    /**
     * 该方法供子类继承使用
     *
     * @param outState 子类自己的Bundle
     */
    protected void onSaveViewState(Bundle outState) {
        // just a stub
    }

    /**
     * 供子类继承使用该方法均是加载数据
     */
    protected void loadData() {
        // just a stub
    }

    /**
     * 该方法供子类继承使用 例如： 可以在请求之后根据已经请求过的数据进行相应的恢复操作 具体可以在子类中使用
     *
     * @param savedInstanceState 子类自己的Bundle
     */
    protected void onRestoreViewState(Bundle savedInstanceState) {
        // just a stub
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A restore counts only when a stored Bundle exists. On a first creation nothing is
        // stored, so loadData runs instead.
        if (!tryRestoreViewState()) {
            loadData();
        }
    }

    /**
     * 需要重写onSaveInstanceState()方法和重写onDestroyView()方法
     * <p/>
     * 这里只需要保存view的状态就可以了
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        saveViewState();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        saveViewState();
    }
}
