// Stand-in for the dialog library's com.kongzue.dialog.v2.WaitDialog (not served here):
// a modal, not cancelable progress dialog with a message, one at a time.
package com.kongzue.dialog.v2;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WaitDialog {
    private static AlertDialog current;

    public static void show(Context context, String text) {
        dismiss();
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        TextView label = new TextView(context);
        label.setText(text);
        label.setPadding(pad, 0, 0, 0);
        layout.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        label.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Only dialog_theme is read; style and the blur settings, which the library applies, have
        // no effect here.
        int theme = DialogSettings.dialog_theme == 1
                ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        current = new AlertDialog.Builder(context, theme).setView(layout).setCancelable(false).create();
        current.setCanceledOnTouchOutside(false);
        current.show();
    }

    public static void dismiss() {
        if (current != null && current.isShowing()) {
            current.dismiss();
        }
        current = null;
    }
}
