/*
 * A text-input row inflated from a layout: a left icon, the EditText, a clear button, a
 * password-visibility toggle and a dropdown button, with the main child views public for direct
 * use. The clear button appears only while the field has text and empties it on click. The toggle
 * switches between masked and visible password input. setSelectListener turns the dropdown button
 * into a popup list of the given strings, where the user picks one entry or deletes entries.
 */
package com.calretec.action.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.listener.OnTextWatcher;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ViewUtil;

import java.util.List;

/**
 * 自定义输入框
 */

public class InputView extends LinearLayout {

    public EditText editText;
    public CheckBox checkBox;
    public ImageView leftImage;
    public ImageView clearImage;
    private Context context;
    private boolean checkBoxChecked = false;
    private LinearLayout checkBoxLayout;
    private ImageView selectImage;
    /**
     * checkBoxChecked is this row's own copy of the toggle state. It changes through a click on
     * llCheckBox, which then mirrors it to checkBox, and is reset when the toggle is shown.
     */
    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.ivClear:
                    editText.setText("");
                    break;
                case R.id.llCheckBox:
                    checkBoxChecked = !checkBoxChecked;
                    checkBox.setChecked(checkBoxChecked);
                    break;
            }
        }
    };

    public InputView(Context context) {
        this(context, null);
    }

    public InputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Inflation must come before initViews, since every findView call looks up a child of this
        // layout.
        inflate(context, R.layout.widget_input_view, this);
        initViews();
    }

    private void initViews() {
        leftImage = (ImageView) ViewUtil.findView(this, R.id.ivLeft);
        editText = (EditText) ViewUtil.findView(this, R.id.etInput);
        clearImage = (ImageView) ViewUtil.findView(this, R.id.ivClear);
        checkBoxLayout = (LinearLayout) ViewUtil.findView(this, R.id.llCheckBox);
        checkBox = (CheckBox) ViewUtil.findView(this, R.id.checkbox);
        selectImage = (ImageView) ViewUtil.findView(this, R.id.ivSelect);

        // The select and clear icons start hidden; setSelectListener or typed text shows them.
        selectImage.setVisibility(GONE);
        clearImage.setVisibility(GONE);

        // ivClear and llCheckBox go through the double-click-filtering listener; the CheckBox
        // itself only reacts to state changes here.
        ViewUtil.setOnClickListeners(this, clickListener, new int[]{R.id.ivClear, R.id.llCheckBox});
        checkBox.setChecked(false);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text; unchecked masks it.
                if (isChecked) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Puts the cursor back at the end of the text after the input type changes.
                editText.setSelection(ViewUtil.getText(editText).length());
            }
        });
        editText.addTextChangedListener(new OnTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every edit, including text set from code, so the clear icon
                // follows the field's content.
                clearImage.setVisibility(StringUtil.isEmpty(editText.getText().toString()) ? GONE : VISIBLE);
            }
        });
    }

    public String getTextString() {
        // Leading and trailing spaces are dropped.
        return editText.getText().toString().trim();
    }

    public void setCheckboxVisibility(int visibility) {
        checkBoxLayout.setVisibility(visibility);
        // Showing the toggle resets it to unchecked and forces masked password input; setting the
        // type directly also covers a box that was already unchecked, where no change event fires.
        if (visibility == VISIBLE) {
            checkBoxChecked = false;
            checkBox.setChecked(false);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    public void setEditHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setEditInputDefaultNumber() {
        ViewUtil.setInputTypeDefaultNumber(editText);
    }

    public void setEditInputNumber() {
        ViewUtil.setNumericInput(editText);
    }

    public void setEditInputTypePassword() {
        ViewUtil.setInputTypePassword(editText);
    }

    public void setEditText(CharSequence text) {
        ViewUtil.setText(editText, text);
    }

    public void setLeftImage(int resId) {
        leftImage.setImageResource(resId);
    }

    public void setSelectListener(final List<String> items, final OnSelectListener listener) {
        // The button is shown even when items are empty or the listener is null; in those cases it
        // gets no click handler.
        selectImage.setVisibility(VISIBLE);
        if (CollectionUtil.isEmpty(items)) {
            return;
        }
        if (listener == null) return;
        selectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final ListView listView = new ListView(context);
                // The popup matches this view's width, wraps its content height (-2) and takes
                // focus; with the background set below, touches outside dismiss it.
                final PopupWindow pw = new PopupWindow(listView, InputView.this.getWidth(), -2, true);
                listView.setAdapter(new CommonAdapter<String>(context, items, R.layout.adapter_list_view_input_view) {
                    @Override
                    public void convert(CommonViewHolder holder, final int position, String t) {
                        holder.setText2(R.id.tvContent, t);
                        holder.setOnClickListener2(R.id.ivClear, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The listener hears of the deletion before the entry leaves the
                                // caller's list, which is changed in place.
                                listener.onItemDeleted(items.get(position));
                                pw.dismiss();
                                items.remove(position);
                                // Hands the shortened list to the adapter, then disables the
                                // dropdown button once nothing is left.
                                setItems(items);
                                if (items.size() == 0) {
                                    selectImage.setEnabled(false);
                                    selectImage.setFocusable(false);
                                } else {
                                    selectImage.setEnabled(true);
                                    selectImage.setFocusable(true);
                                }
                            }
                        });
                    }
                });
                listView.setLayoutParams(new ViewGroup.LayoutParams(InputView.this.getWidth(), -2));
                // The arrow turns 90 degrees while the popup is open and returns to 0 on dismiss.
                selectImage.setRotation(90);
                pw.setOutsideTouchable(true);
                pw.setBackgroundDrawable(new ColorDrawable(0xfff3f3f3));
                pw.showAsDropDown(InputView.this, 0, 0);
                pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        selectImage.setRotation(0);
                    }
                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes the same items list the adapter displays.
                        pw.dismiss();
                        listener.onItemSelected(items.get(position));
                    }
                });
            }
        });
    }

    public void setSelectVisibility(int visibility) {
        selectImage.setVisibility(visibility);
    }

    public interface OnSelectListener {
        void onItemSelected(String item);
        void onItemDeleted(String item);
    }

}
