/*
 * Finds views by id inside an activity, view, window or dialog, and sets their text, visibility,
 * images, click listeners and input modes. The setters that take a root and an id go through
 * findView and do nothing when the root, a parent or the id is not found. The EditText helpers and
 * setInputText instead expect a non-null field. Network images load through Picasso, or through
 * Volley for a NetworkImageView.
 */
package com.calretec.action.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.calretec.action.App;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.CircleTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * 查找和设置控件
 */
public class ViewUtil {

    /**
     * 在 root（Activity、View、Window 或 Dialog）中按 id 查找控件；root 为 null 或找不到时返回 null。
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(Object root, int id) {
        // Any other root type, null included, leaves view null.
        View view = null;
        if (root instanceof Activity) {
            view = ((Activity) root).findViewById(id);
        } else if (root instanceof View) {
            view = ((View) root).findViewById(id);
        } else if (root instanceof Window) {
            view = ((Window) root).findViewById(id);
        } else if (root instanceof Dialog) {
            view = ((Dialog) root).findViewById(id);
        }
        // The cast is unchecked here; a view of the wrong type fails with ClassCastException where
        // the caller assigns or uses it.
        return (T) view;
    }

    /**
     * 先在 root 中找到 id 为 parentId 的布局（如 include 的一行），再在其中查找 id。
     */
    public static <T extends View> T findView(Object root, int id, int parentId) {
        // When the parent is not found the inner call returns null, and findView(null, id) then
        // returns null as well.
        return findView(findView(root, parentId), id);
    }

    /** 控件文字，去掉首尾空白；控件为 null 时返回 "" */
    public static String getText(TextView textView) {
        if (textView == null || textView.getText() == null) {
            return "";
        }
        // Styled text loses its spans here, as toString keeps only the characters.
        return textView.getText().toString().trim();
    }

    public static void setText(TextView textView, CharSequence text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    public static void setText(Object root, int id, CharSequence text) {
        // The found view is cast to TextView, so an id naming another kind of view throws
        // ClassCastException.
        setText((TextView) findView(root, id), text);
    }

    public static void setText(Object root, int id, CharSequence text, int parentId) {
        setText((TextView) findView(root, id, parentId), text);
    }

    /** 设置 html 文本 */
    public static void setHtmlText(TextView textView, String html) {
        setText(textView, Html.fromHtml(StringUtil.nullToEmpty(html)));
    }

    /** 两行文字，第一行在上，第二行在下 */
    public static void setTwoLineHtml(TextView textView, String firstLine, String secondLine) {
        // A null line becomes empty, so only the break remains; both lines are inserted as HTML
        // without escaping.
        setHtmlText(textView, StringUtil.nullToEmpty(firstLine) + "<br/>" + StringUtil.nullToEmpty(secondLine));
    }

    /** 输入框填入文字，光标移到末尾 */
    public static void setInputText(EditText editText, CharSequence text) {
        editText.setText(text);
        // The cursor is placed after setText, so it reads the new length and lands at the end of
        // the new text.
        editText.setSelection(editText.getText().length());
    }

    public static void setVisibility(Object root, int id, int visibility) {
        View view = findView(root, id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setImage(Object root, int id, int resId) {
        ImageView imageView = findView(root, id);
        if (imageView != null) {
            imageView.setImageResource(resId);
        }
    }

    /** 文字加下划线 */
    public static void setUnderline(Object root, int id) {
        TextView textView = findView(root, id);
        if (textView != null) {
            // OR-ing the flag adds the underline and keeps the other paint flags.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    /** 给 root 中的多个控件设置同一个点击监听 */
    public static void setOnClickListeners(Object root, View.OnClickListener listener, int... ids) {
        // Ids that are not found are skipped without stopping the loop.
        if (ids == null) {
            return;
        }
        for (int id : ids) {
            View view = findView(root, id);
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    public static void setOnClickListeners(View.OnClickListener listener, View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    /** 单行输入，光标在末尾 */
    public static void initEditText(EditText editText) {
        editText.setSingleLine(true);
        editText.setSelection(editText.getText().length());
    }

    /** 弹出数字键盘 */
    public static void setInputTypeDefaultNumber(EditText editText) {
        // Replaces the whole input type, so flags set earlier, such as password, are lost.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /** 只能输入 0-9 */
    public static void setNumericInput(EditText editText) {
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
    }

    public static void setInputTypePassword(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    public static void setMaxLength(EditText editText, int maxLength) {
        // Replaces any filters already on the field with this single length filter.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /** 列表各项中最宽的一项的宽度（像素） */
    public static int measureMaxWidth(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int maxWidth = 0;
        if (adapter == null) {
            return maxWidth;
        }
        // UNSPECIFIED lets each item take its natural width instead of being limited by the list.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView gives the adapter no view to reuse, so every item gets a view of
            // its own and the cost grows with the item count.
            View item = adapter.getView(i, null, listView);
            item.measure(spec, spec);
            maxWidth = Math.max(maxWidth, item.getMeasuredWidth());
        }
        return maxWidth;
    }

    /** 加载网络图片，加载中和失败都显示 defaultRes（0 表示不显示） */
    public static void loadImage(String url, int defaultRes, boolean circle, ImageView imageView) {
        // defaultRes serves as the empty, placeholder and error image at once.
        loadImage(url, defaultRes, circle, defaultRes, defaultRes, imageView);
    }

    public static void loadImage(String url, boolean circle, int placeholderRes, int errorRes, ImageView imageView) {
        // errorRes is also what shows when url is blank.
        loadImage(url, errorRes, circle, placeholderRes, errorRes, imageView);
    }

    /**
     * 用 Picasso 加载网络图片。
     *
     * @param emptyRes       url 为空时显示的图片
     * @param circle         是否裁成圆形
     * @param placeholderRes 加载中显示的图片
     * @param errorRes       加载失败显示的图片
     */
    public static void loadImage(String url, int emptyRes, boolean circle, int placeholderRes, int errorRes, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Picasso picasso = Picasso.with(App.getContext());
        if (StringUtil.isBlank(url)) {
            // Cancelling matters for reused views: a pending load for an earlier url would
            // otherwise land over the empty image.
            picasso.cancelRequest(imageView);
            if (emptyRes != 0) {
                imageView.setImageResource(emptyRes);
            } else {
                imageView.setImageDrawable(null);
            }
            return;
        }
        RequestCreator request = picasso.load(url);
        // A resource id of 0 means none, so Picasso is not given that option.
        if (placeholderRes != 0) {
            request.placeholder(placeholderRes);
        }
        if (errorRes != 0) {
            request.error(errorRes);
        }
        if (circle) {
            request.transform(new CircleTransform());
        }
        // into starts the load and binds it to imageView; a newer load into the same view replaces
        // it.
        request.into(imageView);
    }

    /** 旧界面的 Volley NetworkImageView，用应用的 ImageLoader 加载 */
    public static void loadImage(NetworkImageView imageView, String url) {
        if (imageView != null) {
            // Volley's view fetches url through the app's shared ImageLoader.
            imageView.setImageUrl(url, EJYApplication.getInstance().imageLoader);
        }
    }
}
