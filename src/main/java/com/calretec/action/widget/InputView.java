/*
 * Builds an input field from the widget_input_view layout: a left icon, an EditText, a clear
 * button and a password checkbox. A text watcher shows the clear button only while there is text,
 * and clicking it empties the field. Tapping the checkbox row toggles the checkbox, whose change
 * listener switches the EditText between hidden and visible password input. Callers set the field
 * up through the public setters or the exposed views.
 */
package com.calretec.action.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calretec.action.R;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ViewUtil;
import com.lidong.pdf.util.OnNoDoubleClickListener;

/**
 * 输入控件
 *
 */
public class InputView extends LinearLayout {

	private Context context;

	public ImageView leftImage;
	public EditText inputEdit;
	public ImageView clearImage;
	private LinearLayout checkBoxLayout;
	public CheckBox checkBox;

	/** 图片和密码等的勾选框是否是选中状态 */
	private boolean checkBoxChecked = false;

	public InputView(Context context) {
		this(context, null);
	}

	public InputView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public InputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		// The layout is inflated into this LinearLayout before initViews, which looks the children
		// up by id.
		inflate(context, R.layout.widget_input_view, this);
		initViews();
	}

	private void initViews() {
		leftImage = (ImageView) ViewUtil.findView(this, R.id.ivLeft);
		inputEdit = (EditText) ViewUtil.findView(this, R.id.etInput);
		clearImage = (ImageView) ViewUtil.findView(this, R.id.ivClear);
		checkBoxLayout = (LinearLayout) ViewUtil.findView(this, R.id.llCheckBox);
		checkBox = (CheckBox) ViewUtil.findView(this, R.id.checkbox);

		// Hidden at start because the field starts empty; the text watcher keeps it in step
		// afterwards.
		clearImage.setVisibility(View.GONE);

		ViewUtil.setOnClickListeners(this, clickListener, R.id.ivClear, R.id.llCheckBox);

		// Either branch replaces any input type set through setEditInputNumber or the other
		// setters with a text class.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

		inputEdit.addTextChangedListener(new OnTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button appears only when StringUtil.isBlank reports the text is
				// neither empty nor blank.
				if (StringUtil.isBlank(inputEdit.getText().toString())) {
					clearImage.setVisibility(GONE);
				} else {
					clearImage.setVisibility(VISIBLE);
				}
			}
		});
	}

	private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
		@Override
		public void onNoDoubleClick(View v) {
			switch (v.getId()) {
			case R.id.ivClear:
				// This fires the text watcher, which hides the clear button again.
				inputEdit.setText("");
				break;
			case R.id.llCheckBox:
				// The toggle is read back from checkBox, so checkBoxChecked stays in step with it.
				// setCheckboxVisibility does not reset this field.
				checkBoxChecked = !checkBox.isChecked();
				checkBox.setChecked(checkBoxChecked);
				break;
			}
		}
	};

	public String getTextString() {
		// Surrounding whitespace is trimmed, so a field holding only spaces returns an empty
		// string.
		return inputEdit.getText().toString().trim();
	}

	public void setCheckboxVisibility(int visible) {
		checkBoxLayout.setVisibility(visible);
		// setChecked(false) fires the change listener only when the box was checked, so the
		// password type is also set here directly for a box that was already unchecked.
		if (visible == View.VISIBLE) {
			checkBox.setChecked(false);
			inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	public void setEditHint(CharSequence text) {
		inputEdit.setHint(text);
	}

	public void setEditInputDefaultNumber() {
		ViewUtil.setInputTypeDefaultNumber(inputEdit);
	}

	public void setEditInputNumber() {
		ViewUtil.setNumericInput(inputEdit);
	}

	public void setEditInputTypePassword() {
		ViewUtil.setInputTypePassword(inputEdit);
	}

	public void setEditText(CharSequence text) {
		inputEdit.setText(text);
	}

	public void setLeftImage(int imgSrc) {
        leftImage.setImageResource(imgSrc);
    }

	/**
	 * An empty TextWatcher, so subclasses override only the callback they need, as initViews does
	 * with onTextChanged.
	 */
	public class OnTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}
