/*
 * Draws the barcode scanner overlay on top of the camera preview: a mask around the framing
 * rectangle from CameraManager, corner marks, a moving scan line, possible result points, a hint,
 * a flashlight toggle and an "input barcode" entry. Decoder callbacks add points through
 * addPossibleResultPoint. Each onDraw swaps that set out, draws it at a large radius, and draws
 * the batch from the frame before at a small radius. onDraw also lays out the flashlight and
 * barcode hit rectangles. onTouchEvent tests these on ACTION_DOWN, so taps can only match them
 * after at least one full draw. Nothing is drawn while paused or before a framing rectangle
 * exists.
 */
package com.calretec.action.ui.widget.zxing.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.calretec.action.R;
import com.calretec.action.ui.widget.zxing.camera.CameraManager;
import com.calretec.action.util.BitmapUtil;
import com.calretec.action.util.DimenUtil;

/**
 * 扫描取景框视图：绘制扫描框外的遮罩、四角、扫描线和结果点，
 * 以及扫描框下方的提示文字、闪光灯开关和输入条码入口
 */
import java.util.Collection;
import java.util.HashSet;

/**
 * 扫描取景框视图：绘制扫描框外的遮罩、四角、扫描线和结果点，
 * 以及扫描框下方的提示文字、闪光灯开关和输入条码入口
 */
public final class ViewfinderView extends View {

    /**
     * 刷新间隔
     */
    private static final long ANIMATION_DELAY = 10L;

    /**
     * Static, so every instance shares it and each construction overwrites it. Text sizes and
     * offsets are multiplied by it to get pixels.
     */
    private static float density;

    private Context context;

    /**
     * Set on the first draw that has a framing rectangle. scanLineY and frameBottom are seeded
     * from that frame once; later draws keep moving scanLineY rather than re-seeding it.
     */
    boolean initialized;
    /**
     * 扫描线
     */
    private int scanLineY;
    private int frameBottom;

    /**
     * 遮罩颜色
     */
    private final int maskColor;

    /**
     * 结果颜色
     */
    private final int resultColor;

    /**
     * 可能的结果点
     */
    private final int possibleResultColor;

    /**
     * Decoded once per instance when the view is built, like the two flashlight bitmaps below.
     */
    private final Bitmap barCodeIcon = BitmapUtil.decodeResource(R.mipmap.ic_bar_code);

    /**
     * Hit area for the barcode icon plus its caption. It is recomputed on each unpaused draw and
     * read by onTouchEvent, and stays (0,0,0,0) until the first such draw.
     */
    private Rect barCodeRect = new Rect();
    /**
     * 二维码闪光灯图标
     */
    private final Bitmap flashlightNormalBitmap = BitmapUtil.decodeResource(R.mipmap.ic_flashlight_normal);
    /**
     * 二维码闪光灯图标: 点亮
     */
    private final Bitmap flashlightPressedBitmap = BitmapUtil.decodeResource(R.mipmap.ic_flashlight_pressed);

    /**
     * 闪光灯图标的区域
     */
    private Rect flashlightRect;

    /**
     * Hit area for the flashlight caption. onTouchEvent treats the box enclosing this and
     * flashlightRect as a single target.
     */
    private Rect flashlightTextRect;

    /**
     * Picked on each draw from flashlightOn: the pressed image when on, the normal image when off.
     */
    private Bitmap flashlightBitmap;

    /**
     * 轻触点亮闪光灯
     */
    private boolean flashlightOn = false;

    /**
     * 是否暂停
     */
    public boolean paused;

    /**
     * Arm length of each corner mark, 20 times density (60 px at density 3.0). The arm thickness
     * is a fixed 10 px.
     */
    private int cornerLength;

    /**
     * One Paint is shared by every drawing step. Each step sets the color, alpha, size and
     * alignment it depends on, so moving a step can carry stale settings into the next one.
     */
    private Paint paint;
    /**
     * 结果点
     */
    private Collection<ResultPoint> possibleResultPoints;
    /**
     * The batch drawn on the previous frame, redrawn smaller on this frame. It is null when the
     * previous frame had no new points.
     */
    private Collection<ResultPoint> previousPoints;

    // 这个构造方法由Android引擎进行调用,同样可用于通过代码直接构造它。
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        density = context.getResources().getDisplayMetrics().density;
        this.flashlightRect = new Rect();
        this.flashlightTextRect = new Rect();
        cornerLength = (int) (20 * density);
        // 初始化笔刷
        paint = new Paint();
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        possibleResultColor = resources.getColor(R.color.possible_result_points);
        // Starts with capacity 5. After each batch is drawn the set is replaced with a new one
        // rather than cleared, so the drawn batch can be kept as previousPoints.
        possibleResultPoints = new HashSet<>(5);
    }

    private void drawBitmapAt(Canvas canvas, Paint paint, Bitmap bitmap, int x, int y) {
        canvas.drawBitmap(bitmap, x, y, paint);
    }

    /**
     * Inclusive on all four edges, unlike Rect.contains, which excludes the right and bottom
     * edges.
     */
    private boolean isPointInRect(int x, int y, Rect rect) {
        return rect.left <= x && x <= rect.right && rect.top <= y && y <= rect.bottom;
    }

    /**
     * Tests the smallest box that encloses both rectangles, inclusive on all edges, so a point in
     * the gap between them also counts. For example, one (0,0,10,10) and two (0,20,10,30) accept
     * the point (5,15).
     */
    private boolean isPointInUnionRect(int x, int y, Rect one, Rect two) {
        return Math.min(one.left, two.left) <= x && x <= Math.max(one.right, two.right)
                && Math.min(one.top, two.top) <= y && y <= Math.max(one.bottom, two.bottom);
    }

    /**
     * When non-null, onDraw paints the mask in resultColor and draws this bitmap inside the frame
     * in place of the corners, scan line, points and controls. clearResultBitmap sets it back to
     * null.
     */
    private Bitmap resultBitmap;

    /**
     * 清除结果图像并重绘
     */
    public void clearResultBitmap() {
        resultBitmap = null;
        invalidate();
    }

    /**
     * 添加可能的结果扫描点
     */
    public void addPossibleResultPoint(ResultPoint point) {
        // The point stays in the set until the next onDraw swaps the set out and draws it.
        possibleResultPoints.add(point);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // While paused, nothing is drawn and no delayed refresh is posted, so the scan-line
        // animation stops until setState(false) invalidates the view.
        if (paused) {
            return;
        }

        // Read on every draw, so a changed frame moves the mask and the controls at once.
        Rect frame = CameraManager.get().getFramingRect();
        if (frame == null) {
            // 扫描框尚未确定
            return;
        }

        if (!initialized) {
            initialized = true;
            scanLineY = frame.top;
            frameBottom = frame.bottom;
        }

        final int width = canvas.getWidth();
        final int height = canvas.getHeight();

        // 绘制扫描框外的暗色幕
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Four bands around the frame: full width above and below it, plus left and right strips
        // for the frame's rows. The +1 starts the right and bottom bands one pixel past the frame
        // edge, so the frame's own right and bottom edges stay unmasked.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // 结果存在时绘制已经扫描的bitmap
            paint.setAlpha(0xFF);
            // Drawn at its own size from the frame's top-left corner, not scaled to fit the frame.
            canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
        } else {
            // 直角框
            paint.setColor(0xFF3CADFF);
            // 左上角
            canvas.drawRect(frame.left, frame.top, frame.left + cornerLength,
                    frame.top + 10, paint);
            canvas.drawRect(frame.left, frame.top, frame.left + 10,
                    frame.top + cornerLength, paint);
            // 右上角
            canvas.drawRect(frame.right - cornerLength, frame.top,
                    frame.right, frame.top + 10, paint);
            canvas.drawRect(frame.right - 10, frame.top, frame.right,
                    frame.top + cornerLength, paint);
            // 左下角
            canvas.drawRect(frame.left, frame.bottom - 10, frame.left
                            + cornerLength, frame.bottom, paint);
            canvas.drawRect(frame.left, frame.bottom - cornerLength,
                    frame.left + 10, frame.bottom, paint);
            // 右下角
            canvas.drawRect(frame.right - cornerLength, frame.bottom - 10,
                    frame.right, frame.bottom, paint);
            canvas.drawRect(frame.right - 10, frame.bottom - cornerLength,
                    frame.right, frame.bottom, paint);

            //扫描线
            scanLineY += 5;
            // The line moves 5 px per draw and wraps to the top when it reaches the bottom. For a
            // 500 px tall frame, one sweep takes 100 draws.
            if (scanLineY >= frame.bottom) {
                scanLineY = frame.top;
            }
            // A 6 px tall band centered on scanLineY, inset 5 px from each side of the frame.
            canvas.drawRect(frame.left + 5, scanLineY - 3, frame.right - 5, scanLineY + 3, paint);

            //扫描点
            Collection<ResultPoint> currentPossible = possibleResultPoints;
            Collection<ResultPoint> currentLast = previousPoints;
            // If this frame brought new points, they are drawn at radius 6 and kept as
            // previousPoints, while new arrivals go into a fresh set. If none arrived,
            // previousPoints becomes null, so an old batch is shown for one extra frame only.
            if (currentPossible.isEmpty()) {
                previousPoints = null;
            } else {
                //扫描结果点不为空时，绘制点
                possibleResultPoints = new HashSet<>(5);
                previousPoints = currentPossible;
                paint.setAlpha(0xFF);
                paint.setColor(possibleResultColor);
                for (ResultPoint point : currentPossible) {
                    // Point coordinates are offset by the frame's top-left corner, so they are
                    // treated as relative to the frame.
                    canvas.drawCircle(frame.left + point.getX(), frame.top
                            + point.getY(), 6.0f, paint);
                }
            }
            // The batch from the previous frame is drawn again, at radius 3.
            if (currentLast != null) {
                paint.setAlpha(0x7F);
                paint.setColor(possibleResultColor);
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(frame.left + point.getX(), frame.top
                            + point.getY(), 3.0f, paint);
                }
            }

            // Request another update at the animation interval, but only repaint the laser line,
            // not the entire viewfinder mask.
            postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top,
                    frame.right, frame.bottom);
            // 显示提示
            // 1.二维码扫描显示信息
            paint.setColor(Color.WHITE);
            paint.setTextSize(14 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            // The hint is centered on the frame horizontally, with its baseline 30 density units
            // below the frame's bottom.
            canvas.drawText(getResources().getString(R.string.scan_text), (frame.left + frame.right) / 2, (int) (frame.bottom + 30 * density), paint);

            //初始化二维码闪光灯图标
            flashlightBitmap = flashlightOn ? flashlightPressedBitmap : flashlightNormalBitmap;
            //绘制二维码闪光灯图标
            flashlightRect.left = (frame.left + frame.right) / 2 - flashlightBitmap.getWidth() / 2;
            // First pass: the box is centered on the frame, with its bottom one icon height above
            // the frame's bottom and its top one icon height higher again. For example, frame
            // bottom 800 and a 60 px icon give bottom 740 and top 680.
            flashlightRect.bottom = frame.bottom - flashlightBitmap.getHeight();
            flashlightRect.top = flashlightRect.bottom - flashlightBitmap.getHeight();
            flashlightRect.right = flashlightRect.left + flashlightBitmap.getWidth();
            // 点击闪光灯图标和点击闪光灯文字打开闪光灯的效果相同
            // 文字基线，使文字在该区域内垂直居中
            float textY = (flashlightRect.top + flashlightRect.bottom - paint.getFontMetricsInt().top - paint.getFontMetricsInt().bottom) / 2;
            String text = flashlightOn ? "轻触关闭" : "轻触照亮";
            paint.setColor(Color.WHITE);
            paint.setTextSize(14 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, (frame.left + frame.right) / 2, textY, paint);
            // 字符串自行计算, 点击文本打开和点击图标打开闪光灯的效果相同
            flashlightTextRect.left = (int) ((frame.left + frame.right - paint.measureText(text)) / 2);
            flashlightTextRect.right = (int) ((frame.left + frame.right + paint.measureText(text)) / 2);
            flashlightTextRect.top = flashlightRect.top;
            flashlightTextRect.bottom = (int) textY;
            // 图标画在文字区域上方
            flashlightBitmap = flashlightOn ? flashlightPressedBitmap : flashlightNormalBitmap;
            // The icon box then moves up to sit directly above the caption: its bottom takes the
            // old top, and its top is one icon height above that. In the example, 680 and 620.
            flashlightRect.bottom = flashlightRect.top;
            flashlightRect.top = flashlightRect.bottom - flashlightBitmap.getHeight();
            drawBitmapAt(canvas, paint, flashlightBitmap, flashlightRect.left, flashlightRect.top);

            //绘制 输入条码
            int padding = DimenUtil.dpToPx(8);
            paint.setTextSize(14 * density);
            paint.setColor(0xffffffff);
            paint.setTextAlign(Paint.Align.LEFT);
            final String inputHintText = "输入条码";
            // Width of icon, gap and text together, used to center the group. For example, a 48 px
            // icon, 24 px gap and 200 px of text give 272.
            int width1 = (int) (paint.measureText(inputHintText) + padding + barCodeIcon.getWidth());
            barCodeRect.left = (frame.left + frame.right - width1) / 2;
            // The row starts 60 density units below the frame, twice the hint's offset.
            barCodeRect.top = (int) (frame.bottom + 30 * density * 2);
            barCodeRect.right = barCodeRect.left + barCodeIcon.getWidth();
            barCodeRect.bottom = barCodeRect.top + barCodeIcon.getHeight();
            drawBitmapAt(canvas, paint, barCodeIcon, barCodeRect.left, barCodeRect.top);
            // Widened only after the icon is drawn, so the hit box covers both the icon and the
            // caption.
            barCodeRect.right = barCodeRect.left + width1;
            int underLineTop = DimenUtil.dpToPx(4);
            // 文字基线，使文字与图标垂直居中
            textY = (barCodeRect.top + barCodeRect.bottom - paint.getFontMetricsInt().top - paint.getFontMetricsInt().bottom) / 2;
            canvas.drawText(inputHintText, barCodeRect.left + barCodeIcon.getWidth() + padding, textY, paint);
            // 文字下划线
            canvas.drawLine(barCodeRect.left + barCodeIcon.getWidth() + padding, textY + underLineTop, barCodeRect.right, textY + underLineTop, paint);
            int minWidth = DimenUtil.dpToPx(48);
            //防止点击区域高度过小
            if (barCodeRect.bottom - barCodeRect.top < minWidth) {
                barCodeRect.top = (barCodeRect.bottom + barCodeRect.top - minWidth) / 2;
                barCodeRect.bottom = barCodeRect.top + minWidth;
            }
        }
    }

    /**
     * 点击闪光灯区域切换闪光灯，点击输入条码区域回调监听
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only ACTION_DOWN is handled here. super.onTouchEvent still runs for every event and
        // supplies the return value.
        switch (e.getAction()) {
            //单指按下
            case MotionEvent.ACTION_DOWN:
                int x = (int) e.getX();
                int y = (int) e.getY();
                // 是否点击了闪光灯图标或文字区域
                if (isPointInUnionRect(x, y, flashlightRect, flashlightTextRect)) {
                    //修改状态
                    flashlightOn = !flashlightOn;
                    // 回调闪光灯状态
                    if (flightLightListener != null) {
                        // The listener receives the state after toggling, and the redraw switches
                        // the icon and caption to match.
                        flightLightListener.onFlightLightToggled(flashlightOn);
                    }
                    //强制调用 onDraw 以重新绘制
                    invalidate();
                }
                // Tested separately rather than as an else branch, so one tap can trigger both
                // actions if the boxes overlap.
                if (isPointInRect(x, y, barCodeRect) && barCodeListener != null) {
                    barCodeListener.onBarCodeBitmapPressed();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(e);
    }

    private OnBarCodeBitmapPressedListener barCodeListener;

    /**
     * A null argument is ignored rather than clearing the listener, so this setter cannot remove a
     * listener once one is set.
     */
    public void setOnBarCodeBitmapPressedListener(OnBarCodeBitmapPressedListener listener) {
        if (listener != null) {
            this.barCodeListener = listener;
        }
    }

    private OnFlightLightBitmapPressedListener flightLightListener;

    /**
     * As above: a null argument leaves the current listener in place.
     */
    public void setOnFlightLightBitmapPressedListener(OnFlightLightBitmapPressedListener listener) {
        if (listener != null) {
            this.flightLightListener = listener;
        }
    }

    // 设置是否暂停绘制
    public void setState(boolean paused) {
        this.paused = paused;
        // Needed after unpausing: paused draws post no delayed refresh, so without this call the
        // animation would not restart.
        invalidate();
    }

    // 闪光灯开关点击监听，参数为切换后的点亮状态
    public interface OnFlightLightBitmapPressedListener {
        void onFlightLightToggled(boolean on);
    }

    // 输入条码点击监听
    public interface OnBarCodeBitmapPressedListener {
        void onBarCodeBitmapPressed();
    }
}
