/*
 * Serves colors, drawables and inflated layouts through one lazily created shared instance; colors
 * and drawables always come from the application context's resources, while inflation uses the
 * context the caller passes.
 */
package com.daltedex.andes.skin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.daltedex.andes.TPApplication;

public class SkinManager {
    private static SkinManager sSkinManager;

    /**
     * The instance is created on the first call, and the check is repeated under the class lock so
     * that concurrent first callers share one object.
     */
    public static SkinManager getInst() {
        if (sSkinManager == null) {
            synchronized (SkinManager.class) {
                if (sSkinManager == null) {
                    init();
                }
            }
        }
        return sSkinManager;
    }

    private SkinManager() {
    }

    private static void init() {
        sSkinManager = new SkinManager();
    }

    public int getColor(int color) {
        return TPApplication.getAppContext().getResources().getColor(color);
    }

    public Drawable getDrawable(int id) {
        return TPApplication.getAppContext().getResources().getDrawable(id);
    }

    /**
     * Passes a null root, so the view comes back unattached and the caller must add it to a
     * parent.
     */
    public View inflate(Context ctx, int resource) {
        return ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resource, null);
    }
}
