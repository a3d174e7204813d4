/*
 * A slide-to-verify control: a SeekBar with a marker image placed at a target percentage, and a
 * tip shown after a failed attempt. setProgress stores the target, and onMeasure moves the marker
 * to that fraction of the view width. Releasing the thumb compares its progress with the target
 * and calls the success or fail callback. Until a nonzero target is set, touches on the SeekBar
 * are swallowed.
 */
package com.calretec.action.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.util.LogUtil;

public class VerifyView extends RelativeLayout {
    private Context context;

    private ImageView randomImage;
    public TextView tipView;
    public SeekBar seekBar;

    //滑动验证相关参数
    private int targetProgress;//滑动验证相关参数
    /**
     * Must be set before the user releases the thumb, since the release handler calls it without a
     * null check.
     */
    public OnSeekBarListener seekBarListener;
    public VerifyView(Context context) {
        this(context, null);

    }

    public VerifyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public VerifyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        initViews();
        setSeekBarListeners();
        initPlaceholder();
    }

    private void initViews() {
        View.inflate(context, R.layout.view_verify, this);
        seekBar = (SeekBar) findViewById(R.id.sb);
        randomImage = (ImageView) findViewById(R.id.radom_iv);
        tipView = (TextView) findViewById(R.id.tv);
    }

    /**
     * Changes only the left margin, keeping the others. It does nothing when the image's params
     * carry no margins.
     */
    private void setImageMarginLeft(ImageView imageView, int marginLeft) {
        if (imageView.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams layoutParams = (MarginLayoutParams) imageView.getLayoutParams();
            layoutParams.setMargins(marginLeft, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            imageView.requestLayout();
        }
    }

    private void setSeekBarListeners() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            // The failure tip is hidden as soon as a new drag starts.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tipView.setVisibility(GONE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LogUtil.debug("com.example.test", "currentPress:" + seekBar.getProgress());
                // The tolerance is 10 on either side of the target. With a
                // target of 70, any progress from 60 to 80 succeeds.
                if (Math.abs(seekBar.getProgress() - targetProgress) <= 10) {
                    seekBarListener.onVerifySuccess(seekBar);
                    tipView.setVisibility(GONE);
                    LogUtil.debug("com.example.test", "ok");
                } else {
                    // A failed attempt sends the thumb back to 0 and shows the tip again for the
                    // next try.
                    seekBarListener.onVerifyFail(seekBar);
                    seekBar.setProgress(0);
                    tipView.setVisibility(VISIBLE);
                    LogUtil.debug("com.example.test", "error");

                }
            }
        });

        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A target of 0 counts as unset: the touch is consumed and the thumb cannot move.
                // Any other target lets the SeekBar handle the touch.
                if (targetProgress == 0) {
                    return true;
                }
                return false;
            }
        });
    }

    private void initPlaceholder() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the full size offered by both specs, replacing the size super derived from its
        // children.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        int width = getMeasuredWidth();
        float delta = randomImage.getWidth();
        // Centers the marker on the target: a width of 1000, a target of 70 and a marker 50 wide
        // give a left margin of 700 - 25 = 675. The marker width comes from the last layout, so it
        // reads 0 before the first one.
        setImageMarginLeft(randomImage, (int) ((width * targetProgress) / 100 - Math.ceil(delta / 2)));
    }

    /**
     * Turns off focus and touch on the SeekBar together.
     */
    public void setEnable(boolean enable) {
        seekBar.setFocusable(enable);
        seekBar.setEnabled(enable);
    }

    public void setOnSeekBarListener(OnSeekBarListener seekBarListener) {
        this.seekBarListener = seekBarListener;
    }


    /**
     * Only stores the target. The marker moves on the next measure pass, and a nonzero value
     * unlocks touches.
     */
    public void setProgress(int targetProgress) {
        this.targetProgress = targetProgress;
    }

    public interface OnSeekBarListener {
        /**
         * 滑动验证成功
         *
         * @param seekBar
         */
        void onVerifySuccess(SeekBar seekBar);

        /**
         * 滑动验证失败
         *
         * @param seekBar
         */
        void onVerifyFail(SeekBar seekBar);
    }
}
