/*
 * Loads images into ImageViews through Glide from a file, a URL string or a resource id, each with
 * center crop, no animation, a placeholder and full disk caching. File and URL loads attach a
 * signature, so a changed signature makes Glide treat the image as a new cache entry. A file's
 * signature is its last-modified time. A URL's signature comes from the shared GlideRequestHelper,
 * or from a new database-backed record when the helper has none. NORMAL effect sends a drawable
 * request straight into the view, while BLUR and GREY send bitmap requests to targets that
 * transform the decoded bitmap before setting it. Every public load checks its arguments first and
 * throws NullPointerException on a null.
 */
package com.daltedex.andes.integration.glide.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.daltedex.andes.model.metainfo.GlideRequestMetaInfo;
import com.daltedex.andes.model.metainfo.GlideRequestMetaInfo_Table;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.BitmapUtil;
import com.daltedex.andes.utils.ImageBlurUtils;
import com.daltedex.andes.utils.TextUtils;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.File;

/**************************************************************************************************
 若不满足需求, 可直接使用Glide.with(context).load()去加载图片
 **************************************************************************************************/

public class GlideImageLoader
{
    private static final String TAG = "GlideImageLoader";
    /**
     * Created when the class is first used; its constructor reads every GlideRequestMetaInfo row
     * from the database, so that first use runs a synchronous query.
     */
    private static GlideRequestHelper sRequestHelper = new GlideRequestHelper();

    /**
     * Passed as the placeholder resource id by the three-argument loadFromUrl, which takes no
     * placeholder from its caller.
     */
    public static final int WITHOUT_IMAGE_PLACEHOLDER = -1;

    public static GlideRequestHelper getRequestHelper() {
        return sRequestHelper;
    }

    /**
     * 根据文件加载图片
     */
    public static void loadFromFile(Context context,
            File file,
            ImageView imageView,
            int defaultImgPlaceholder)
    {
        loadFromFile(context, file, imageView, defaultImgPlaceholder, RenderingEffect.NORMAL);
    }

    /**
     * 根据文件加载图片
     */
    public static void loadFromFile(Context context,
            File file,
            ImageView imageView,
            int defaultImgPlaceholder,
            RenderingEffect renderingEffect)
    {
        checkImageLoaderArgument("loadFromFile", context, file, imageView);
        // The decimal millisecond time becomes the cache signature, so editing the file forces a
        // fresh decode instead of a cache hit. A missing file reports 0, giving the signature "0".
        StringSignature requestSignature = new StringSignature(file.lastModified() + "");

        // NORMAL uses the drawable builder into the view itself; any other effect needs a Bitmap
        // so it can be transformed in a custom target.
        if (renderingEffect == RenderingEffect.NORMAL) {
            buildDrawableRequest(context, file, defaultImgPlaceholder)
                    .signature(requestSignature).into(imageView);

        } else {
            BitmapRequestBuilder<File, Bitmap> bitmapRequest = buildBitmapRequest(context, file, defaultImgPlaceholder)
                    .signature(requestSignature);
            renderTarget(context, bitmapRequest, imageView, renderingEffect);
        }
    }

    /**
     * @param context 上下文
     * @param url 图片地址
     */
    public static void loadFromUrl(Context context, String url, ImageView imageView) {
        loadFromUrl(context, url, imageView, WITHOUT_IMAGE_PLACEHOLDER, RequestPriority.NORMAL, RenderingEffect.NORMAL);
    }

    /**
     * @param context 上下文
     * @param url 图片地址
     * @param requestPriority 区分缓存更新优先级, INSTANT时每次都更新请求签名
     */
    public static void loadFromUrl(Context context,
            String url,
            ImageView imageView,
            int defaultImgPlaceholder,
            RequestPriority requestPriority,
            RenderingEffect renderingEffect)
    {
        checkImageLoaderArgument("loadFromUrl", context, url, imageView);
        // Returns "" when the helper has no record for this url; with INSTANT, an existing record
        // gets a new signature on every call.
        String requestSignature = sRequestHelper.getRequestSignature(url, requestPriority);

        // The empty result means the helper had no record, so the database is consulted or a new
        // record is made.
        if (TextUtils.isEmpty(requestSignature)) {
            IRequestInfo requestInfo = getNewRequestInfo(url);
            requestSignature = requestInfo.getRequestSignature();
        }
        TLog.d(TAG, "loadFromUrl: url=[%s], requestSignature=[%s]", url, requestSignature);

        if (renderingEffect == RenderingEffect.NORMAL) {
            DrawableRequestBuilder<String> builder = buildDrawableRequest(context, url, defaultImgPlaceholder);
            builder.signature(new StringSignature(requestSignature)).into(imageView);

        } else {
            BitmapRequestBuilder<String, Bitmap> builder = buildBitmapRequest(context, url, defaultImgPlaceholder)
                    .signature(new StringSignature(requestSignature));
            renderTarget(context, builder, imageView, renderingEffect);
        }
    }

    /**
     * Looks up the url by requestKey. A row found in the database is returned as is, without being
     * put into the helper's map. Only a newly created record is registered there.
     */
    private static IRequestInfo getNewRequestInfo(final String url) {
        GlideRequestMetaInfo requestMetaInfo = SQLite.select()
                .from(GlideRequestMetaInfo.class)
                .where(GlideRequestMetaInfo_Table.requestKey.eq(url))
                .querySingle();

        if (requestMetaInfo == null) {
            requestMetaInfo = new GlideRequestMetaInfo();
            requestMetaInfo.requestKey = url;
            // A new record's signature is the current time in milliseconds as a decimal string.
            requestMetaInfo.requestSignature = System.currentTimeMillis() + "";
            requestMetaInfo.updateRequestSignature(requestMetaInfo.requestSignature);
            // Registers the record so later getRequestSignature calls for the same url find it and
            // apply the INSTANT and one-day rules.
            sRequestHelper.updateRequestInfo(url, requestMetaInfo);
            TLog.d(TAG, "getNewRequestInfo: url=[%s], requestSignature=[%s]", url, requestMetaInfo.requestSignature);
        }

        return requestMetaInfo;
    }

    public static void loadFromResource(Context context, int resId, ImageView imageView,
            int defaultImgPlaceholder)
    {
        loadFromResource(context, resId, imageView, defaultImgPlaceholder, RenderingEffect.NORMAL);
    }

    public static void loadFromResource(Context context,
            int resId,
            ImageView imageView,
            int defaultImgPlaceholder,
            RenderingEffect renderingEffect)
    {
        // resId is autoboxed to Integer and cannot be null, so only the context and view checks
        // can fail here.
        checkImageLoaderArgument("loadFromResource", context, resId, imageView);
        if (renderingEffect == RenderingEffect.NORMAL) {
            // Resource loads carry no signature, so the cached result depends only on the id and
            // the request options.
            buildDrawableRequest(context, resId, defaultImgPlaceholder)
                    .into(imageView);
        } else {
            BitmapRequestBuilder<Integer, Bitmap> bitmapRequest =
                    buildBitmapRequest(context, resId, defaultImgPlaceholder);
            renderTarget(context, bitmapRequest, imageView, renderingEffect);
        }
    }

    /**
     * Shared setup for drawable loads: the placeholder id is shown while loading, and
     * DiskCacheStrategy.ALL keeps both the source and the transformed result on disk.
     */
    private static <ModelType> DrawableRequestBuilder<ModelType> buildDrawableRequest(Context context,
            ModelType modelArgs,
            int defaultImgPlaceholder)
    {
        return Glide.with(context).load(modelArgs)
                .dontAnimate()
                .centerCrop()
                .placeholder(defaultImgPlaceholder)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    /**
     * Same options as buildDrawableRequest, but asBitmap makes the targets receive a decoded
     * Bitmap they can process.
     */
    private static <ModelType> BitmapRequestBuilder<ModelType, Bitmap> buildBitmapRequest(Context context,
            ModelType modelArgs,
            int defaultImgPlaceholder)
    {
        return Glide.with(context).load(modelArgs)
                .asBitmap()
                .dontAnimate()
                .centerCrop()
                .placeholder(defaultImgPlaceholder)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    /**
     * Fails fast before any Glide work, with a message such as "[GlideImageLoader::loadFromUrl]:
     * imageView is null".
     */
    private static <ModelType> void checkImageLoaderArgument(final String method,
            final Context context,
            final ModelType modelType,
            final ImageView imageView)
    {
        if (context == null) {
            throw new NullPointerException(String.format("[%s::%s]: context is null", TAG, method));
        }
        if (modelType == null) {
            throw new NullPointerException(String.format("[%s::%s]: modelArgs is null", TAG, method));
        }
        if (imageView == null) {
            throw new NullPointerException(String.format("[%s::%s]: imageView is null", TAG, method));
        }
    }

    private static <ModelType> void renderTarget(Context context, BitmapRequestBuilder<ModelType, Bitmap> builder, ImageView imageView, RenderingEffect renderingEffect) {
        // NORMAL reaches default and loads nothing, because callers route NORMAL to the drawable
        // path before calling this.
        switch (renderingEffect) {
            case BLUR:
                // The target sets the view only in onResourceReady, so the placeholder and failure
                // states are not shown on the view by this path.
                builder.into(generateRenderToBlurTarget(context, imageView));
                break;

            case GREY:
                builder.into(generateRenderToGreyTarget(context, imageView));
                break;

            default:
                break;
        }
    }

    private static SimpleTarget<Bitmap> generateRenderToBlurTarget(final Context context, final ImageView imageView) {
        return new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // The blur runs synchronously in the ready callback, and the view receives only
                // the blurred copy; the value 25 is handed to ImageBlurUtils as given.
                Bitmap blurBitmap = ImageBlurUtils.blurBitmap(context, resource, 25);
                imageView.setImageBitmap(blurBitmap);
            }
        };
    }

    private static SimpleTarget<Bitmap> generateRenderToGreyTarget(final Context context, final ImageView imageView) {
        return new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // Greyscale conversion happens in the callback before the view is set, the same
                // way the blur target works.
                Bitmap greyImg = BitmapUtil.convertGreyImg(resource);
                imageView.setImageBitmap(greyImg);
            }
        };
    }
}
