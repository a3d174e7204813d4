/*
 * Passes each possible result point that the ZXing decoder reports on to the viewfinder view,
 * which stores it and draws it the next time it redraws.
 */
package com.calretec.action.ui.widget.zxing.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * 回调接口的实现：发现可能的结果点时，把它交给取景框视图绘制
 */
public final class ViewfinderResultPointCallback implements ResultPointCallback {
    /**
     * 被持有的View
     */
    private final ViewfinderView view;

    public ViewfinderResultPointCallback(ViewfinderView view) {
        this.view = view;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        // 把发现的点加入View的可能结果点集合，下一次绘制时显示
        view.addPossibleResultPoint(point);
    }

}
