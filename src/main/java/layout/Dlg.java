package layout;

import android.app.AlertDialog;
import android.content.Context;

import data.Prefs;

/** 对话框构造：跟随深色模式选主题。 */
public class Dlg {
    public static AlertDialog.Builder builder(Context c) {
        boolean dark = Skin.isDark();
        try { if (!dark) dark = new Prefs(c).dark(); } catch (Throwable ignored) {}
        return new AlertDialog.Builder(c, dark ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert);
    }
}
