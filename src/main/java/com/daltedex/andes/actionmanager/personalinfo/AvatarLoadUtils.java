/*
 * Loads profile avatars into an ImageView through GlideImageLoader by turning one avatar string
 * into a resource, URL or file request. loadAvatar first checks its arguments and strips a
 * netfile- prefix. It then picks the source by prefix, and shows the placeholder when a local
 * avatar or file cannot be resolved. pruneAvatarHttpUrl applies the same prefix rules but only
 * returns a usable HTTP URL.
 */
package com.daltedex.andes.actionmanager.personalinfo;

import android.content.Context;
import android.widget.ImageView;

import com.daltedex.andes.integration.glide.imageloader.GlideImageLoader;
import com.daltedex.andes.integration.glide.imageloader.RenderingEffect;
import com.daltedex.andes.integration.glide.imageloader.RequestPriority;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;

import java.io.File;

public class AvatarLoadUtils {

    private static final String TAG = "AvatarLoadUtils";

    /**
     * Placeholder drawable used by the shorter loadAvatar overloads, both while loading and as the
     * image shown on every fallback path.
     */
    public static final int DEFAULT_AVATAR_RES_ID = R.drawable.contact_avatar_placeholder;

    private static final String AVATAR_URL_FORMATTER_RELEASE = "http://cdn.example/head/%s.png";
    private static final String AVATAR_URL_FORMATTER_DEBUG = "http://cdn.example/head_debug/%s.png";

    /**
     * Formats the user id into the release avatar URL template, then loads it with the default
     * placeholder, normal priority and no rendering effect.
     */
    public static void loadAvatarByUserId(Context context, String userId, ImageView view) {
        String photoUrl = getUserAvatarUrl(userId);
        AvatarLoadUtils.loadAvatar(context, photoUrl, view);
    }

    private static String getUserAvatarUrl(String userId) {
        return String.format(AVATAR_URL_FORMATTER_RELEASE, userId);
    }

    public static void loadAvatar(Context context, int resId, ImageView view) {
        GlideImageLoader.loadFromResource(context, resId, view, DEFAULT_AVATAR_RES_ID);
    }

    public static void loadAvatar(Context context, String avatarPath, ImageView view) {
        loadAvatar(context, avatarPath, view, DEFAULT_AVATAR_RES_ID, RequestPriority.NORMAL, RenderingEffect.NORMAL);
    }

    public static void loadAvatar(Context context, String avatarPath, ImageView view,
            int placeHolderResId, RequestPriority priority, RenderingEffect renderingEffect) {
        // Runs before any string call, so a null path fails with a message naming the method
        // rather than a bare exception from startsWith.
        checkImageLoaderArgument("loadAvatar", context, avatarPath, view);

        // Stripping happens before the empty check, so the bare prefix netfile- becomes an empty
        // string and shows the placeholder.
        if (avatarPath.startsWith("netfile-")) {
            avatarPath = avatarPath.substring("netfile-".length());
        }

        if (TextUtils.isEmpty(avatarPath)) {
            GlideImageLoader.loadFromResource(context, placeHolderResId, view, placeHolderResId, renderingEffect);
        } else if (avatarPath.startsWith("http://")) {
            GlideImageLoader.loadFromUrl(context, avatarPath, view, placeHolderResId, priority, renderingEffect);
        } else if (avatarPath.startsWith("local://")) {
            int resId = PersonalInfoUtils.getSystemAvatarRes(avatarPath);
            if (resId > 0) {
                GlideImageLoader.loadFromResource(context, resId, view, placeHolderResId, renderingEffect);
            } else {
                GlideImageLoader.loadFromResource(context, placeHolderResId, view, placeHolderResId, renderingEffect);
            }
        } else {
            // Any other string is treated as a file path, and a missing file shows the placeholder
            // rather than starting a failing request.
            File avatarFile = new File(avatarPath);
            if (avatarFile.exists()) {
                GlideImageLoader.loadFromFile(context, avatarFile, view, placeHolderResId, renderingEffect);
            } else {
                GlideImageLoader.loadFromResource(context, placeHolderResId, view, placeHolderResId, renderingEffect);
            }
        }
    }

    public static String pruneAvatarHttpUrl(String avatarUrl) {
        String resultUrl = "";

        if (TextUtils.isEmpty(avatarUrl))
            return resultUrl;

        if (avatarUrl.startsWith("http://")) {
            resultUrl = avatarUrl;
        } else if (avatarUrl.startsWith("netfile-")) {
            resultUrl = avatarUrl.substring("netfile-".length());
        }

        return resultUrl;
    }

    //<editor-fold desc="private methods">
    private static <ModelType> void checkImageLoaderArgument(String methodName, Context context, String avatarPath, ImageView view) {
        if (context == null) {
            throw new NullPointerException(String.format("[%s::%s]: context is null", TAG, methodName));
        }

        if (avatarPath == null) {
            throw new IllegalArgumentException(String.format("[%s::%s]: avatarPath is null", TAG, methodName));
        }

        if (view == null) {
            throw new NullPointerException(String.format("[%s::%s]: imageView is null", TAG, methodName));
        }
    }
    //</editor-fold>
}
