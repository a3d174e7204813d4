/*
 * Abstract base fragment that runs a fixed setup sequence and keeps view state across view
 * teardown. onCreateView inflates getLayoutId() and then calls initView, initData and initListener
 * in that order. onDestroyView and onSaveInstanceState store a subclass-filled bundle inside the
 * fragment's arguments. onActivityCreated reads it back, calls onRestoreViewState, and calls
 * loadData only when nothing came back. Permission results go through PermissionFragmentUtils to
 * permissionGrant, where code 2 copies the device id into the application's accessToken.
 */
package com.calretec.action.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.PermissionFragmentUtils;

public abstract class BaseFragment extends Fragment {
    /**
     * True after onActivityCreated found a saved bundle; subclasses can check it to tell a fresh
     * start from a return.
     */
    protected boolean restored = false;
    Bundle savedViewState;
    private Context context;
    /**
     * Set only by the permission callback for code 2; null until then.
     */
    protected String deviceId;
    View rootView;

    /**
     * Rebuilds the bundle only while a view exists; otherwise the last one in savedViewState is
     * stored again. Without arguments nothing is kept, so fragments created with no arguments
     * never restore.
     */
    private void saveViewState() {
        if (getView() != null) {
            savedViewState = createViewState();
        }
        if (savedViewState != null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                // tryRestoreViewState must use the same key, or the saved state is never found.
                arguments.putBundle("internalSavedViewState8954201239547",
                        savedViewState);
            }
        }
    }

    /**
     * Returns true only when the arguments hold a bundle under the shared key, after passing that
     * bundle to onRestoreViewState.
     */
    private boolean tryRestoreViewState() {
        boolean result = false;
        Bundle arguments = getArguments();
        if (arguments != null) {
            savedViewState = arguments
                    .getBundle("internalSavedViewState8954201239547");
            if (savedViewState != null) {
                restoreViewState();
                result = true;
            }
        }
        return result;
    }

    private void restoreViewState() {
        if (savedViewState != null) {
            onRestoreViewState(savedViewState);
        }
    }

    /**
     * Called when the activity has been created and a view state was saved
     * in the fragment's arguments.
     * 
     * @param savedViewState
     *            Bundle that has been saved in
     *            {@link #onSaveViewState(Bundle)}
     */
    protected void onRestoreViewState(Bundle savedViewState) {
    }

    /**
     * Can be overridden for saving the content view's current state when the
     * view is destroyed or {@link #onSaveInstanceState(Bundle)} is invoked.
     * 
     * @param outState
     *            Bundle to save the view's state in
     */
    protected void onSaveViewState(Bundle outState) {
    }

    /**
     * Creates a Bundle and calls {@link #onSaveViewState(Bundle)} to delegate
     * the saving of the view's state, to implementing subclasses.
     * 
     * @return A non-null Bundle.
     */
    private Bundle createViewState() {
        Bundle outState = new Bundle();
        onSaveViewState(outState);
        return outState;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On first display there is no bundle, so loadData runs. After the view is destroyed and
        // rebuilt from the back stack, the bundle is found, restored is true and loadData is
        // skipped, so subclasses must rebuild their content in onRestoreViewState.
        restored = tryRestoreViewState();
        if (!restored) {
            loadData();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);

        // initView runs first, so initData and initListener can use the views it sets up.
        initView(rootView);
        initData();
        initListener(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        saveViewState();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveViewState();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Ties view visibility to menu visibility: a caller that hides this fragment's menu, as
        // pager adapters do for pages not shown, also hides its view with GONE.
        if (getView() != null)
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
    }


    /**
     * 当前 fragment 的 layout 布局
     */
    protected abstract int getLayoutId();

    protected abstract void initView(View view);

    protected abstract void initData();

    protected abstract void initListener(View view);

    /**
     * Does nothing by default; it runs only when no saved view state was restored.
     */
    protected void loadData() {

    }



    /**
     * Codes 0 to 8 match the permissions named in the toasts; only code 2 changes state, and the
     * rest just show a message.
     */
    private PermissionFragmentUtils.PermissionGrant permissionGrant = new PermissionFragmentUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case 0:
                    Toast.makeText(getActivity(), "Result Permission Grant CODE_RECORD_AUDIO", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(getActivity(), "Result Permission Grant CODE_GET_ACCOUNTS", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    // phone state granted: read the device id
                    TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    // getDeviceId can return null or an empty string, for example on devices
                    // without telephony.
                    deviceId = tm.getDeviceId();
                    // A null or empty id leaves the existing application accessToken untouched.
                    if (!TextUtils.isEmpty(deviceId)) {
                        EJYApplication.getInstance().accessToken = deviceId;
                    }
                    break;
                case 3:
                    Toast.makeText(getActivity(), "Result Permission Grant CODE_CALL_PHONE", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(getActivity(), "Result Permission Grant CODE_CAMERA", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(getActivity(), "Result Permission Grant CODE_ACCESS_FINE_LOCATION", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    Toast.makeText(getActivity(), "Result Permission Grant CODE_ACCESS_COARSE_LOCATION", Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    Toast.makeText(getActivity(), "Result Permission Grant CODE_READ_EXTERNAL_STORAGE", Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                    Toast.makeText(getActivity(), "Result Permission Grant CODE_WRITE_EXTERNAL_STORAGE", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the raw result to PermissionFragmentUtils, with permissionGrant as the callback
        // for granted request codes.
        PermissionFragmentUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults, permissionGrant);
    }

}
