/*
 * Builds every dialog in code on top of one private show method. show takes an optional title,
 * message, cancel and confirm labels, two Runnables and two flags for back-key and outside-touch
 * dismissal, and returns the shown AlertDialog or null. The public methods for new and old screens
 * differ only in fixed texts and flags, and in how confirmed and cancelled turn their callback
 * into those Runnables. List pickers, a single-line input dialog and a full-screen image viewer
 * are built separately. Every entry point checks canShow first, so a null context or a finishing
 * Activity shows nothing.
 */
package com.calretec.action.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.action.entity.LoginResponseEntity;

/**
 * 对话框，全部用 AlertDialog / Dialog 在代码中搭建。
 * 消息中带 html 标签（如 &lt;br/&gt;、&lt;font&gt;）时按 html 显示。
 */
public class DialogUtil {

    private static final String OK = "确定";
    private static final String CANCEL = "取消";
    /**
     * Index plus one is the sex code: 男 is 1 and 女 is 2.
     */
    private static final String[] GENDERS = {"男", "女"};
    /**
     * Index plus one is the share type: 微信好友 is 1 and QQ空间 is 5.
     */
    private static final String[] SHARE_PLATFORMS = {"微信好友", "微信朋友圈", "新浪微博", "QQ", "QQ空间"};

    /** 单按钮对话框的回调 */
    public interface ConfirmInterface {
        void onConfirm();
    }

    /** 确定/取消对话框的回调 */
    public interface ConfirmCancelInterface {
        void onConfirm();

        void onCancel();

        /** 两个方法都为空，使用时只重写需要的 */
        class Null implements ConfirmCancelInterface {
            @Override
            public void onConfirm() {
            }

            @Override
            public void onCancel() {
            }
        }
    }

    /** 旧界面：确定回调 */
    public interface DialogConfirmInterface {
        void onConfirmed();
    }

    /** 旧界面：确定/取消回调 */
    public interface DialogConfirmCancelInterface {
        void onConfirmed();

        void cancel();
    }

    /** 输入框对话框的回调，text 已去掉首尾空白 */
    public interface DialogConfirmEditInterface {
        void onTextConfirmed(String text);
    }

    /** 拍照或从相册选图 */
    public interface AvatarResourceInterface {
        void onCaptureSelected();

        void onAlbumSelected();
    }

    /** 分享平台选择：1 微信好友，2 微信朋友圈，3 新浪微博，4 QQ，5 QQ空间 */
    public interface OnShareClicked {
        void onPlatformSelected(int shareType);
    }

    // ---------------------------------------------------------------- 新界面

    /** 只有“确定”的提示框，不能点外部或返回键关闭 */
    public static void showConfirmDialog(Context context, String title, String message, final ConfirmInterface callback) {
        // Neither the back key nor an outside touch closes this dialog, so 确定 is the only way out.
        // A null callback just closes it.
        show(context, title, message, null, OK, new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        }, null, false, false);
    }

    public static void showConfirmDialog(Context context, String message, ConfirmCancelInterface callback) {
        // No title, with the default labels 取消 and 确定.
        showConfirmDialog(context, null, message, CANCEL, OK, callback);
    }

    public static void showConfirmDialog(Context context, String title, String message, ConfirmCancelInterface callback) {
        showConfirmDialog(context, title, message, CANCEL, OK, callback);
    }

    /**
     * 确定/取消对话框。按钮文字为空时用“取消”“确定”；取消按钮和返回键都回调 onCancel。
     */
    public static void showConfirmDialog(Context context, String title, String message, String cancelText, String okText,
                                         final ConfirmCancelInterface callback) {
        // Because cancelable is true and cancelOutside is false, the back key reaches onCancel but
        // an outside touch does nothing.
        show(context, title, message, StringUtil.isEmpty(cancelText) ? CANCEL : cancelText,
                StringUtil.isEmpty(okText) ? OK : okText, new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                }, true, false);
    }

    /** 选择性别，写入 editData.sex（1 男，2 女）后回调 onConfirm */
    public static void showConfirmDialog(Context context, final LoginResponseEntity.DataEntity editData,
                                         final ConfirmCancelInterface callback) {
        // editData is written before onConfirm runs, so the callback already sees the new value;
        // picking 女 sets 2. The list's 取消 button closes without any callback.
        chooseGender(context, new GenderChosen() {
            @Override
            public void onGenderChosen(int sex, String label) {
                editData.sex = sex;
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
    }

    /** 两行信息，只有“确定” */
    public static void showInfoDialog(Context context, String firstLine, String secondLine) {
        // A null line becomes empty, so showInfoDialog(ctx, "A", null) shows "A" followed by an
        // empty line. Back and outside touch both close it, and no callback exists.
        show(context, null, StringUtil.nullToEmpty(firstLine) + "\n" + StringUtil.nullToEmpty(secondLine),
                null, OK, null, null, false, true);
    }

    // ---------------------------------------------------------------- 旧界面

    /** 只有“确定”的提示框，不能关闭 */
    public static void showOnlyConfirmDialog(Context context, String title, String message, DialogConfirmInterface callback) {
        // No onCancel is passed because this dialog cannot be cancelled.
        show(context, title, message, null, OK, confirmed(callback), null, false, false);
    }

    /** 确定/取消对话框，宽度为屏幕的 85% */
    public static void showWidthAdjustedConfirmDialog(Context context, String title, String message, DialogConfirmInterface callback) {
        // 取消, back and outside touch all close the dialog without any callback, since onCancel is
        // null.
        Dialog dialog = show(context, title, message, CANCEL, OK, confirmed(callback), null, true, true);
        if (dialog != null && dialog.getWindow() != null) {
            // Width is 85% of the screen: a 1080 px wide screen gives 918 px. It is set on the
            // window after show, and height follows the content.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** 必须更新的版本：只有“立即更新”，不能关闭 */
    public static void showUpdateDialog(Context context, String upgradeInfo, DialogConfirmInterface callback) {
        // Not cancelable, so 立即更新 is the only way to close it.
        show(context, "发现新版本", upgradeInfo, null, "立即更新", confirmed(callback), null, false, false);
    }

    /** 可选更新的版本 */
    public static void showUpdateOptionalDialog(Context context, String upgradeInfo, DialogConfirmInterface callback) {
        // 以后再说, back and outside touch all dismiss it without calling back.
        show(context, "发现新版本", upgradeInfo, "以后再说", "立即更新", confirmed(callback), null, true, true);
    }

    public static void showFirmwareUpgradeDialog(Context context, DialogConfirmInterface callback) {
        show(context, "发现新固件", "检测到固件有新版本，是否立即升级？", CANCEL, "立即升级", confirmed(callback), null, true, true);
    }

    /** 固件升级结束（完成或超时） */
    public static void showUpgradeResultDialog(Context context, DialogConfirmInterface callback) {
        // Only 确定 closes it; back and outside touch do nothing.
        show(context, "提示", "固件升级已结束", null, OK, confirmed(callback), null, false, false);
    }

    public static void showInviteNewcomerDialog(Context context, DialogConfirmInterface callback) {
        show(context, "提示", "是否邀请新成员加入家庭？", CANCEL, "邀请", confirmed(callback), null, true, true);
    }

    public static void showLogoutDialog(Context context, DialogConfirmInterface callback) {
        show(context, "提示", "确定要退出登录吗?", CANCEL, OK, confirmed(callback), null, true, true);
    }

    public static void showClearCacheDialog(Context context, DialogConfirmInterface callback) {
        show(context, "提示", "确定要清理缓存吗？", CANCEL, OK, confirmed(callback), null, true, true);
    }

    /** 显示扫描得到的文本：“复制”回调 onConfirmed，“取消”回调 cancel */
    public static void showClearCacheDialog(Context context, String text, DialogConfirmCancelInterface callback) {
        // The back key also calls cancel, but an outside touch does not close the dialog.
        AlertDialog dialog = show(context, "扫描结果", text, CANCEL, "复制", confirmed(callback), cancelled(callback), true, false);
        if (dialog != null) {
            // Replaces the message set by show with the raw text. A scanned string containing both
            // < and > is therefore shown as typed, not parsed as html.
            dialog.setMessage(StringUtil.nullToEmpty(text));
        }
    }

    public static void showRescanDialog(Context context, DialogConfirmCancelInterface callback) {
        // The back key also runs cancel; an outside touch is ignored.
        show(context, "提示", "没有发现设备，是否重新扫描？", CANCEL, "重新扫描", confirmed(callback), cancelled(callback), true, false);
    }

    public static void showSearchDeviceTimeoutDialog(Context context, DialogConfirmCancelInterface callback) {
        show(context, "提示", "搜索设备超时，是否重新搜索？", CANCEL, "重新搜索", confirmed(callback), cancelled(callback), true, false);
    }

    /** 修改设备名称，输入框填入当前名称 */
    public static void showDeviceNameInputDialog(Context context, String currentName, DialogConfirmEditInterface callback) {
        showInput(context, "修改设备名称", currentName, null, callback);
    }

    public static void showInputDialogWithHint(Context context, String title, String hint, DialogConfirmEditInterface callback) {
        showInput(context, title, null, hint, callback);
    }

    /** 输入框对话框，填入 textView 的文字，确定后写回 textView */
    public static void showEditTextDialog(Context context, String title, String hint, final TextView textView) {
        // textView must be non-null. Its current text fills the field, and the trimmed result
        // replaces it on 确定.
        showInput(context, title, textView.getText().toString(), hint, new DialogConfirmEditInterface() {
            @Override
            public void onTextConfirmed(String text) {
                textView.setText(text);
            }
        });
    }

    /** 选择性别，写入 textView */
    public static void showGenderChooseDialog(Context context, final TextView textView) {
        chooseGender(context, new GenderChosen() {
            @Override
            public void onGenderChosen(int sex, String label) {
                textView.setText(label);
            }
        });
    }

    /** 拍照 / 从相册选择 */
    public static void showAvatarChooseDialog(Context context, final AvatarResourceInterface callback) {
        if (!canShow(context)) {
            return;
        }
        new AlertDialog.Builder(context)
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is 拍照 and any other index means the album. callback must be
                        // non-null, since it is called without a check.
                        if (which == 0) {
                            callback.onCaptureSelected();
                        } else {
                            callback.onAlbumSelected();
                        }
                    }
                })
                .setNegativeButton(CANCEL, null)
                .show();
    }

    /** 全屏查看图片，点击关闭 */
    public static void showImageDialog(Context context, Drawable drawable) {
        if (!canShow(context) || drawable == null) {
            return;
        }
        // A black full-screen theme with no title bar. The image is fitted and centered, and a tap
        // on it dismisses the dialog.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(drawable);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    /** 选择分享平台，回调所选的序号 1..5 */
    public static void showShareDialog(Activity activity, final OnShareClicked callback) {
        if (!canShow(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("分享到")
                .setItems(SHARE_PLATFORMS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is 0-based, so the first item, 微信好友, reports 1.
                        callback.onPlatformSelected(which + 1);
                    }
                })
                .setNegativeButton(CANCEL, null)
                .show();
    }

    /** 分享网页：选择平台后分享链接（imageUrl 是网络图片，不作为本地图片分享） */
    public static void showShareDialog(Activity activity, final String title, final String url, final String description,
                                       String imageUrl) {
        showShareDialog(activity, new OnShareClicked() {
            @Override
            public void onPlatformSelected(int shareType) {
                ShareUtil.getInstance().share(title, url, description, shareType, null);
            }
        });
    }

    // ---------------------------------------------------------------- 内部实现

    private interface GenderChosen {
        void onGenderChosen(int sex, String label);
    }

    /**
     * Shared by both gender pickers; 取消 or back closes the list without a callback.
     */
    private static void chooseGender(Context context, final GenderChosen callback) {
        if (!canShow(context)) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("性别")
                .setItems(GENDERS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which + 1 turns the 0-based item into the sex code, and the label is
                        // passed along for display.
                        callback.onGenderChosen(which + 1, GENDERS[which]);
                    }
                })
                .setNegativeButton(CANCEL, null)
                .show();
    }

    /**
     * Used by all three input helpers. 取消 and back close the dialog without calling back.
     */
    private static void showInput(Context context, String title, String text, String hint,
                                  final DialogConfirmEditInterface callback) {
        if (!canShow(context)) {
            return;
        }
        final EditText editText = new EditText(context);
        editText.setSingleLine(true);
        if (text != null) {
            editText.setText(text);
            // When text is given, the cursor is placed after its last character.
            editText.setSelection(editText.getText().length());
        }
        if (hint != null) {
            editText.setHint(hint);
        }
        // The field is padded 20 dp on the sides, half that on top and nothing below, inside a
        // FrameLayout so it does not touch the dialog edges.
        int padding = DimenUtil.dpToPx(20);
        FrameLayout container = new FrameLayout(context);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(editText);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(container)
                .setNegativeButton(CANCEL, null)
                .setPositiveButton(OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            // The text is trimmed: "  abc " reaches the callback as "abc", and an
                            // empty field gives "".
                            callback.onTextConfirmed(editText.getText().toString().trim());
                        }
                    }
                });
        if (StringUtil.isNotEmpty(title)) {
            builder.setTitle(title);
        }
        builder.show();
    }

    private static Runnable confirmed(final DialogConfirmInterface callback) {
        // A null callback gives a null Runnable, which show treats as just closing.
        return callback == null ? null : new Runnable() {
            @Override
            public void run() {
                callback.onConfirmed();
            }
        };
    }

    private static Runnable confirmed(final DialogConfirmCancelInterface callback) {
        return callback == null ? null : new Runnable() {
            @Override
            public void run() {
                callback.onConfirmed();
            }
        };
    }

    /**
     * Produces the Runnable that show runs for the negative button and, when cancelable, for the
     * back key.
     */
    private static Runnable cancelled(final DialogConfirmCancelInterface callback) {
        return callback == null ? null : new Runnable() {
            @Override
            public void run() {
                callback.cancel();
            }
        };
    }

    /** 窗口已销毁的 Activity 不能再弹框 */
    private static boolean canShow(Context context) {
        if (context == null) {
            return false;
        }
        // A context that is not an Activity, such as the application, always passes. An Activity
        // passes until it is finishing.
        return !(context instanceof Activity) || !((Activity) context).isFinishing();
    }

    /**
     * 所有提示框的实现。
     *
     * @param cancelText 为 null 时没有取消按钮
     * @param onCancel   取消按钮或返回键关闭时执行
     * @param cancelable 能否用返回键 / 点外部关闭
     */
    private static AlertDialog show(Context context, String title, String message, String cancelText, String okText,
                                    final Runnable onConfirm, final Runnable onCancel, boolean cancelable,
                                    boolean cancelOutside) {
        if (!canShow(context)) {
            return null;
        }
        // The positive button is always present and labelled okText.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(asText(message))
                .setCancelable(cancelable)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                    }
                });
        if (StringUtil.isNotEmpty(title)) {
            builder.setTitle(title);
        }
        // A null cancelText means no negative button at all.
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onCancel != null) {
                        onCancel.run();
                    }
                }
            });
        }
        // The negative button dismisses rather than cancels, so with this listener onCancel still
        // runs only once, whichever way the user leaves. When cancelable is false, only the
        // negative button can reach onCancel.
        if (cancelable) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (onCancel != null) {
                        onCancel.run();
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();
        // An outside touch closes the dialog only when both flags are true. The two-button confirm
        // dialog passes true and false, so only the back key cancels it.
        dialog.setCanceledOnTouchOutside(cancelable && cancelOutside);
        dialog.show();
        return dialog;
    }

    private static CharSequence asText(String message) {
        String text = StringUtil.nullToEmpty(message);
        // Text containing both < and > is treated as html, and its newlines become <br/> because
        // html ignores them. For example, "a\n<b>b</b>" shows a bold b on a second line. Plain
        // text keeps its newlines as they are.
        return text.contains("<") && text.contains(">") ? Html.fromHtml(text.replace("\n", "<br/>")) : text;
    }
}
