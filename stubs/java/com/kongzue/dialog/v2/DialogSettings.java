// Stand-in for the dialog library's com.kongzue.dialog.v2.DialogSettings (not served here):
// the appearance settings the app sets at start-up. WaitDialog reads dialog_theme (1 = dark).
package com.kongzue.dialog.v2;

public class DialogSettings {
    public static int style;
    public static int dialog_theme;
    public static boolean use_blur;
    public static int blur_alpha;
}
