/*
 * Caches a list row's inflated view and its child views so that recycled rows skip inflation and
 * repeated findViewById calls. get() either inflates a new row and stores the holder in the row's
 * tag, or reads the holder back from a recycled row's tag and updates its position. findView()
 * then serves children from a SparseArray filled on first lookup. The set...2 helpers cast the
 * found view to the widget type they need and return the holder, so calls can be chained.
 */
package com.calretec.action.common.listviewbaseadapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.ValueUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * ViewHolder基类
 * </p>
 */
public class CommonViewHolder {

    private int layoutId;
    private Context context;
    private View convertView;
    /**
     * Child views by id, filled on demand by findView. An id that finds nothing stores null and is
     * searched again on the next call.
     */
    private SparseArray<View> views;
    private int position; // 在position位置上的view，item从0开始
    private Map<Integer, Object> tags = new HashMap<Integer, Object>();

    private CommonViewHolder(Context context, ViewGroup parent, int layoutId,
                             int position) {
    	// A null context falls back to the application instance, so inflation still has a context.
    	if (context == null) {
    		context = EJYApplication.getInstance();
    	}
        this.context = context;
        this.layoutId = layoutId;
        this.position = position;

        this.views = new SparseArray<View>();
        // Inflated with no parent, so the layout root's layout parameters are not resolved against
        // the list.
        convertView = View.inflate(context, layoutId, null);
        // tag是这里添加的
        convertView.setTag(this);
    }

    /**
     * <p>
     * 获取ViewHolder
     * </p>
     */
    public static CommonViewHolder get(Context context, ViewGroup parent,
                                       int layoutId, int position, View convertView) {
        CommonViewHolder holder = null;
        // A null convertView means the list has nothing to recycle. Otherwise the view must have
        // been made by this class, because its tag is cast back to a holder.
        if (convertView == null) {
            holder = new CommonViewHolder(context, parent, layoutId, position);
        } else {
            holder = (CommonViewHolder) convertView.getTag();
            // A recycled holder keeps its cached children but takes the new position, since it now
            // stands for a different row.
            holder.position = position;
        }
        return holder;
    }

    /**
     * <p>
     * 获取position
     * </p>
     */
    public int getPosition() {
        // Returns the position last bound through get(). It changes whenever the view is recycled
        // for another row.
        return position;
    }

    /**
     * <p>
     * 通过viewId来找到view
     * </p>
     */
    public <T extends View> T findView(int viewId) {
        View view = this.views.get(viewId);
        // 初始一定是空的
        if (view == null) {
            // The first lookup for this id in this row searches the view tree, and later calls
            // reuse the result.
            view = this.convertView.findViewById(viewId);
            this.views.put(viewId, view);
        }
        // The cast is unchecked. A caller expecting the wrong widget type gets a
        // ClassCastException where it uses the result, not here.
        @SuppressWarnings("unchecked")
        T t = (T) view;
        return t;
    }

    /**
     * Like the other setters, this looks the view up through findView and casts it, so the id must
     * name a RatingBar in this row's layout.
     */
    public CommonViewHolder setRating2(int viewId, float rateNumber) {
        ((RatingBar) this.findView(viewId)).setRating(rateNumber);
        return this;
    }

    public CommonViewHolder setProgress2(int viewId, int progress) {
        ((ProgressBar) this.findView(viewId)).setProgress(progress);
        return this;
    }

    public CommonViewHolder setTextWithStyle(int viewId, int textColor, String text, int drawableId) {
        TextView txt = (TextView) this.findView(viewId);
        txt.setText(text);
        txt.setTextColor(ValueUtil.getColor(textColor));
        // drawableId replaces the view's whole background.
        txt.setBackgroundResource(drawableId);
        return this;
    }

    /**
     * The holder is reused, so a listener set here replaces the one set for the earlier row that
     * used this view.
     */
    public CommonViewHolder setOnClickListener2(int viewId, View.OnClickListener listener) {
        ((View) this.findView(viewId)).setOnClickListener(listener);
        return this;
    }

    public CommonViewHolder setOnCheckedChangeListener2(int viewId, RadioGroup.OnCheckedChangeListener listener) {
        ((RadioGroup) this.findView(viewId)).setOnCheckedChangeListener(listener);
        return this;
    }

    /**
     * <p>
     * 设置viewId的text属性
     * </p>
     */
    public CommonViewHolder setText2(int viewId, String text) {
        ((TextView) this.findView(viewId)).setText(text);
        return this;
    }

    /**
     * <p>
     * 设置viewId的选中状态
     * </p>
     */
    public CommonViewHolder setChecked2(int viewId, boolean checked) {
        ((RadioButton) this.findView(viewId)).setChecked(checked);
        return this;
    }

    public View getConvertView() {
        return this.convertView;
    }

    /**
     * <p>
     * 设置viewId的可见性
     * </p>
     */
    public CommonViewHolder setVisibility2(int viewId, int visible) {
        // visible takes View.VISIBLE, View.INVISIBLE or View.GONE.
        View v = this.findView(viewId);
        v.setVisibility(visible);
        return this;
    }

    /**
     * <p>
     * 加载网络图片
     * </p>
     */
    public CommonViewHolder setImageUrl2(int viewId, String url) {
        ((NetworkImageView) this.findView(viewId)).setDefaultImageResId(R.drawable.dialog_icon);
        ((NetworkImageView) this.findView(viewId)).setErrorImageResId(R.mipmap.load_fail);
        ((NetworkImageView) this.findView(viewId)).setImageUrl(url, EJYApplication.getInstance().imageLoader);

        // The default and error images are set before the URL, so NetworkImageView has them while
        // loading and after a failure. The loader is the one shared on the application instance.
        return this;
    }

}
