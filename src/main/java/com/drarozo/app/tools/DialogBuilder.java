/*
 * Wraps a Dialog behind chained setters that each return this. A caller sets content, gravity and
 * width in one expression, then calls show, and keeps the instance to dismiss it later.
 */
package com.drarozo.app.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 自定义内容的对话框
 */
public class DialogBuilder {

    private Dialog dialog;

    public DialogBuilder(Context context) {
        dialog = new Dialog(context);
        // Android refuses window feature requests once content has been added, so this must run
        // before setContentView; the constructor therefore does it first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public DialogBuilder setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public DialogBuilder setContentView(View view) {
        dialog.setContentView(view);
        return this;
    }

    public DialogBuilder setGravity(int gravity) {
        dialog.getWindow().setGravity(gravity);
        return this;
    }

    public DialogBuilder setWidthWrapContent() {
        // The window attributes are read, changed and set back, so that the window applies the new
        // width.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
