/*
 * Creates one progress dialog when first needed and reuses it while it shows. update is the only
 * entry point.
 */
package com.vellevik.lib_base.base;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.annotation.Nullable;

/**
 * 加载框：BaseActivity / BaseFragment 按 BaseViewModel 的加载状态显示或隐藏
 */
final class LoadingDialog {
    private final Context context;
    @Nullable private ProgressDialog dialog;

    LoadingDialog(Context context) {
        this.context = context;
    }

    /** message 为 null 时隐藏，否则以 message 为提示显示 */
    @SuppressWarnings("deprecation")
    void update(@Nullable String message) {
        if (message == null) {
            if (dialog != null) dialog.dismiss();
            // Dropped, so the next show builds a new dialog.
            dialog = null;
            return;
        }
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            // Cannot be cancelled by the user: only update(null) closes it.
            dialog.setCancelable(false);
        }
        // An empty message, which showLoading sends, shows the default text.
        dialog.setMessage(message.isEmpty() ? "加载中..." : message);
        dialog.show();
    }
}
