/*
 * Loads icon fonts from the app's assets once and caches them by package name and asset path,
 * falling back to the bold default typeface if a font can't be created. The three shared typefaces
 * are created when the class is first loaded, so the application context must already be available
 * at that point.
 */
package com.daltedex.andes.skin;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.debug.TLog;

import java.util.Hashtable;

public class TouchPalTypeface {
    private static Hashtable<String, Typeface> sFontTable = new Hashtable<String, Typeface>();
    public static final Typeface ICON1;
    public static final Typeface ICON2;
    public static final Typeface ICON3;

    static {
        Context context = TPApplication.getAppContext();
        ICON1 = getTypeface(context, "fonts/Andes_1.ttf", Typeface.DEFAULT_BOLD);
        ICON2 = getTypeface(context, "fonts/Andes_2.ttf", Typeface.DEFAULT_BOLD);
        ICON3 = getTypeface(context, "fonts/Andes_3.ttf", Typeface.DEFAULT_BOLD);
    }

    /**
     * @return nonnull
     */
    private static Typeface getTypeface(Context defaultContext, String ttfFilepath, Typeface defTf) {
        Typeface localTf = getTypeface(defaultContext, ttfFilepath);
        if (localTf == null) {
            localTf = defTf;
        }
        return localTf;
    }

    /**
     * Looks in the cache first. A failed load is logged and not cached, so a later call tries the
     * asset again. An empty path returns null without loading anything.
     */
    private static Typeface getTypeface(Context context, String ttfFilepath) {
        String key = context.getPackageName() + ":" + ttfFilepath;
        Typeface typeface = sFontTable.get(key);
        if (typeface == null && !TextUtils.isEmpty(ttfFilepath)) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), ttfFilepath);
                sFontTable.put(key, typeface);
            } catch (Exception e) {
                TLog.e(TouchPalTypeface.class, "Font not found");
            }
        }
        return typeface;
    }
}
