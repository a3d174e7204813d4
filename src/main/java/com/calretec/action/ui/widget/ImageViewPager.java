/*
 * Pages through ImageViews loaded from URLs or resource ids, with optional endless paging and
 * timed auto-scroll. In endless mode the adapter reports 10000 times the real count and maps each
 * position back with a modulo, starting in the middle. Auto-scroll is a chain of delayed
 * MSG_UPDATE_IMAGE messages on an inner Handler: each tick advances one page and posts the next,
 * dragging stops the chain and the idle state restarts it. Page selections also pass through the
 * Handler, which tracks the position and reports it to the listener. The Context passed in must be
 * an Activity.
 */
package com.calretec.action.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calretec.action.R;
import com.calretec.action.util.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ImageViewPager extends ViewPager {

    OnPageClickListener pageClickListener;
    onPageChangedListener pageChangedListener;
    /**
     * Created once in initPager; the page-change listener and the attach and detach hooks all post
     * to it.
     */
    private ImageViewHandler handler;
    private List<ImageView> imageViews;
    private ImageViewPagerAdapter adapter;
    private Context context;
    /**
     * Read when the ImageViews are built, so it must be set before setBitmapList or
     * setBitmapListLocal.
     */
    public ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

    private boolean autoScrollEnabled = false;
    /**
     * Must be set before the list is supplied: the start position depends on it, and getCount
     * reads it on every call.
     */
    private boolean recyclable = false;


    /**
     * Delay in milliseconds between automatic page turns.
     */
    private long autoScrollInterval = 2000;

    public ImageViewPager(Context context) {
        this(context, null);
    }

    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPager(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes auto-scroll after reattachment, unless a tick is already queued.
        if (autoScrollEnabled && imageViews != null && !handler.hasMessages(ImageViewHandler.MSG_UPDATE_IMAGE)) {
            handler.sendEmptyMessageDelayed(ImageViewHandler.MSG_UPDATE_IMAGE, autoScrollInterval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops pending ticks so nothing advances the pager while it is detached.
        handler.removeMessages(ImageViewHandler.MSG_UPDATE_IMAGE);
        handler.removeMessages(ImageViewHandler.MSG_BREAK_SILENT);
        super.onDetachedFromWindow();
    }

    private void initPager(Context context) {
        this.context = context;
        handler = new ImageViewHandler((Activity) context);
        adapter = new ImageViewPagerAdapter();
        setAdapter(adapter);
        setOnPageChangeListener(pageChangeListener);
    }

    @Override
    public int getCurrentItem() {
        // Maps the raw adapter position to an image index, e.g. position 15004 with three images
        // gives 1.
        return super.getCurrentItem() % imageViews.size();
    }

    public void setBitmapList(List<String> urls) {
        imageViews = new ArrayList<>(urls.size());
        for (int j = 0; j < urls.size(); j++) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(scaleType);
            ViewUtil.loadImage(urls.get(j), R.mipmap.ic_no_device, false, imageView);
            imageView.setTag(urls.get(j)); // a copy of this page loads the same picture
            imageViews.add(imageView);
        }
        adapter.notifyDataSetChanged();
        if (recyclable) {
            // size*10000/2 equals size*5000, a multiple of size, so the subtraction removes
            // nothing; paging starts at size*5000, which maps to image 0 and leaves thousands of
            // pages in both directions.
            setCurrentItem(((imageViews.size() * 10000) / 2) - ((imageViews.size() * 10000) / 2) % urls.size());
        } else {
            setCurrentItem(0);

        }
        if (autoScrollEnabled) {
            // Auto-scroll must already be enabled for the first tick to be posted here.
            handler.sendEmptyMessageDelayed(ImageViewHandler.MSG_UPDATE_IMAGE, autoScrollInterval);
        }

    }

    public void setBitmapListLocal(List<Integer> ids) {
        imageViews = new ArrayList<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(ids.get(i));
            imageView.setScaleType(scaleType);
            imageViews.add(imageView);
        }
        adapter.notifyDataSetChanged();
        if (recyclable) {
            setCurrentItem(((imageViews.size() * 10000) / 2) - ((imageViews.size() * 10000) / 2) % ids.size());
        } else {
            setCurrentItem(0);
        }
        if (autoScrollEnabled) {
            handler.sendEmptyMessageDelayed(ImageViewHandler.MSG_UPDATE_IMAGE, autoScrollInterval);
        }
    }

    public void setDisabledAutoScroll() {
        // Only stops rescheduling; a tick already queued still turns one page.
        autoScrollEnabled = false;
    }

    public void setEnabledAutoScroll(long millions) {
        autoScrollEnabled = true;
        autoScrollInterval = millions;
    }


    public void setOnPageChangedListener(onPageChangedListener pageChangedListener) {
        this.pageChangedListener = pageChangedListener;
    }

    public void setOnPageClickListener(OnPageClickListener pageClickListener) {
        this.pageClickListener = pageClickListener;
    }

    public void setRecyclable(boolean recyclable) {
        this.recyclable = recyclable;
    }

    class ImageViewHandler extends Handler {

        static final int MSG_UPDATE_IMAGE = 0;
        static final int MSG_KEEP_SILENT = 1;
        static final int MSG_BREAK_SILENT = 2;
        static final int MSG_PAGE_CHANGED = 3;

        private WeakReference<Activity> activityRef;
        /**
         * Raw adapter position of the current page, set from page selections and incremented by
         * each tick.
         */
        int currentPage = 0;

        public ImageViewHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null || activityRef.get() == null) {
                return;
            }
            // Once the pager has moved, any arriving message clears queued ticks, so ticks posted
            // by the idle state and by the previous tick do not pile up.
            if (handler.hasMessages(MSG_UPDATE_IMAGE) && currentPage != 0) {
                handler.removeMessages(MSG_UPDATE_IMAGE);
            }
            switch (msg.what) {
                case MSG_UPDATE_IMAGE:
                    ++currentPage;
                    // Calls ViewPager's own setCurrentItem with the raw position; the override
                    // above changes only reads.
                    setCurrentItem(currentPage);
                    if (autoScrollEnabled) {
                        handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, autoScrollInterval);
                    }

                    break;
                case MSG_KEEP_SILENT:
                    break;

                case MSG_BREAK_SILENT:
                    if (autoScrollEnabled) {
                        handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, autoScrollInterval);
                    }
                    break;
                case MSG_PAGE_CHANGED:
                    currentPage = (int) msg.obj;
                    if (pageChangedListener != null) {
                        // The reported index is one-based: raw position 15004 with three images
                        // gives 2. Page clicks instead report the zero-based getCurrentItem.
                        pageChangedListener.onPageChanged(currentPage % imageViews.size() + 1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    class ImageViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Endless mode reports 10000 copies of the list; a null or empty list gives no pages.
            return imageViews != null && imageViews.size() > 0 ?
                    (recyclable ? imageViews.size() * 10000 : imageViews.size()) : 0;

        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            int pos = position % imageViews.size();
            // The remainder is negative only for a negative position; adding the size wraps it
            // back into range.
            if (pos < 0) {
                pos = pos + imageViews.size();
            }
            ImageView imageView = imageViews.get(pos);
            // One ImageView serves many positions. With fewer than three images a neighbouring
            // page may still show it, so this page gets a copy showing the same picture.
            if (imageView.getParent() != null) {
                ImageView copy = new ImageView(context);
                copy.setScaleType(imageView.getScaleType());
                if (imageView.getTag() instanceof String) {
                    ViewUtil.loadImage((String) imageView.getTag(), R.mipmap.ic_no_device, false, copy);
                } else {
                    copy.setImageDrawable(imageView.getDrawable());
                }
                imageView = copy;
            }
            container.addView(imageView);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pageClickListener != null) {
                        pageClickListener.onPageClick(getCurrentItem());
                    }
                }
            });
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
            // Removes whichever view instantiateItem returned, the shared view or its copy.
            arg0.removeView((View) arg2);
        }
    }


    private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
            switch (arg0) {
                // Idle after a swipe or a programmatic move schedules the next tick.
                case 0: //空闲
                    if (autoScrollEnabled) {
                        handler.sendEmptyMessageDelayed(ImageViewHandler.MSG_UPDATE_IMAGE, autoScrollInterval);
                    }

                    break;
                case 1: //拖动中
                    // KEEP_SILENT does nothing itself; its arrival clears queued ticks in
                    // handleMessage once currentPage is nonzero, pausing auto-scroll while the
                    // user drags.
                    handler.sendEmptyMessage(ImageViewHandler.MSG_KEEP_SILENT);
                    break;
            }
        }
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }
        @Override
        public void onPageSelected(int currentItem) {
            Message msg = Message.obtain(handler, ImageViewHandler.MSG_PAGE_CHANGED, currentItem);
            msg.sendToTarget();
        }
    };

    public interface onPageChangedListener {
        void onPageChanged(int currentPageIndex);
    }

    public interface OnPageClickListener {
        void onPageClick(int currentPageIndex);
    }

}
