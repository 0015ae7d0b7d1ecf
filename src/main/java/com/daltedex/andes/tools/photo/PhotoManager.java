/*
 * Supplies contact and avatar bitmaps to the UI using a shared PhotoCache, one background
 * HandlerThread and a main-thread Handler. Requests are queued as PhotoUnit entries in a
 * concurrent queue. The loader thread drains that queue and fills each unit's bitmap, either from
 * a fresh high-resolution load or from the cache, then posts the unit to the main thread. The
 * main-thread handler draws the result only if the ImageView's tag still equals the request key,
 * and otherwise falls back to a lazily built default bitmap. Callers invalidate cache entries
 * through onPhotoChange or clear.
 */
package com.daltedex.andes.tools.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.utils.BitmapUtil;
import com.daltedex.walkietalkie.R;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PhotoManager {
    private static final String TAG = "PhotoManager";
    /**
     * Lazily created singleton; creating it also starts the loader thread.
     */
    private static PhotoManager sInstance;


    private PhotoCache mCache;
    private Bitmap mDefaultPhoto;
    private Bitmap mSimIdPhoto;

    /**
     * Runs on the main looper and receives PhotoUnit messages from the loader thread. Because of
     * the tag check, a view that has since been bound to another key, such as a recycled list row,
     * keeps its newer image instead of this stale result. When no bitmap was loaded, the default
     * photo is shown, and any attached TextView is emptied.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (null != msg.obj) {
                PhotoUnit pu = (PhotoUnit) msg.obj;
                ImageView pv = pu.view;
                Object tag = pv.getTag();
                if (tag != null && tag instanceof PhotoKey) {
                    PhotoKey key = (PhotoKey) tag;
                    if (key.equals(pu.key)) {
                        if (pu.photo != null) {
                            pv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            pv.setImageBitmap(pu.photo);
                        } else {
                            pv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            pv.setImageBitmap(getDefaultPhoto());
                        }
                        if (pu.text != null) {
                            pu.text.setText(null);
                        }
                    }
                }
            }
        }
    };
    /**
     * Started in the constructor, before any request can reach it; its Handler is created only on
     * the first requestLoading call.
     */
    private LoaderThread mLoaderThread = new LoaderThread();
    /**
     * Pending requests shared by callers and the loader thread; the concurrent queue lets the
     * loader thread poll without extra locking.
     */
    private ConcurrentLinkedQueue<PhotoUnit> mRequestedList;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from building two managers.
     */
    public static PhotoManager getInstance() {
        if (null == sInstance) {
            synchronized (PhotoManager.class) {
                if (null == sInstance) {
                    sInstance = new PhotoManager();
                }
            }
        }
        return sInstance;
    }

    private PhotoManager() {
        mLoaderThread.start();
        mCache = new PhotoCache();
        mRequestedList = new ConcurrentLinkedQueue<>();
    }

    /**
     * Returns null for a low-resolution photo that is not cached, since nothing is loaded on a
     * miss. The high-resolution path loads on the calling thread every time and never stores its
     * result.
     */
    public Bitmap getContactPhoto(String userid, boolean highRes) {
        // 低分辨率头像从缓存取，高清头像直接加载
        Bitmap photo = null;
        if (!highRes) {
            synchronized (mCache) {
                photo = mCache.get(PhotoKey.generateContactKey(userid));
            }
        } else {
            photo = PhotoInnerUtil.getContactPhoto(userid, true);
        }

        return photo;
    }

    /**
     * @param avatarPath <pre>
     *                   格式说明
     *                   http://xxxx.jpg   网络头像，读取本地保存的头像文件
     *                   netfile-xxxx      带前缀的网络头像
     *                   local://male1     预设头像
     * </pre>
     */
    public Bitmap getAvatar(String avatarPath) {
        //先要去掉前缀
        Bitmap avatarBitmap = null;
        //去掉网络图片前缀得到文件名
        if (avatarPath.startsWith("netfile-")) {
            avatarPath = avatarPath.substring("netfile-".length());
        }
        // avatarPath must not be null, since startsWith is called on it. A network path ignores
        // the rest of the URL and always reads the single avatar.png in the avatar storage
        // directory, giving null if that file has not been saved.
        if (avatarPath.startsWith("http://")) {
            File avatarDir = StorageManager.getInst().getDirectory("avatar", true);
            String avatarFilePath = avatarDir.getAbsolutePath() + File.separator + "avatar.png";
            File file = new File(avatarFilePath);
            if (file.exists()) {
                //如果图片存在，就设置
                avatarBitmap = BitmapUtil.getBitmapFromFile(avatarFilePath);
            }

        } else if (avatarPath.startsWith("local://")) {
            //得到预设头像的id
            int res = R.drawable.male1;

            if (avatarPath.equals("local://male1")) {
                res = R.drawable.male1;
            } else if (avatarPath.equals("local://male2")) {
                res = R.drawable.male2;
            } else if (avatarPath.equals("local://male3")) {
                res = R.drawable.male3;
            } else if (avatarPath.equals("local://female1")) {
                res = R.drawable.female1;
            } else if (avatarPath.equals("local://female2")) {
                res = R.drawable.female2;
            } else if (avatarPath.equals("local://female3")) {
                res = R.drawable.female3;
            }
            avatarBitmap = BitmapFactory.decodeResource(TPApplication.getAppContext().getResources(), res);
        }
        // Null when the path has neither prefix, or when the saved network avatar file is missing.
        return avatarBitmap;
    }

    /**
     * Loads the low-resolution photo by numeric contact id directly, without reading or filling
     * the cache.
     */
    public Bitmap getUnFriendPhoto(long contactId) {
        return PhotoInnerUtil.getContactPhoto(contactId, false);
    }

    /**
     * Built once and then reused. An OutOfMemoryError leaves the field null, so the next call
     * tries again and callers meanwhile set a null bitmap. The skin drawable must be a
     * BitmapDrawable, or the cast throws.
     */
    private Bitmap getDefaultPhoto() {
        if (mDefaultPhoto == null) {
            try {
                mDefaultPhoto = ((BitmapDrawable) SkinManager.getInst().getDrawable(R.drawable.contact_photo_default)).getBitmap();
            } catch (OutOfMemoryError e) {
                mDefaultPhoto = null;
            }
        }
        return mDefaultPhoto;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // close empties the cache and quits the loader thread's looper.
        this.close();
    }

    /**
     * Drops the cached low-resolution entry for each changed user id, so later cache reads for
     * those users miss instead of returning the old photo.
     */
    public void onPhotoChange(HashSet<String> changeSet) {
        for (String userid : changeSet) {
            this.deletePhoto(userid);
        }
    }

    public void onPhotoChange(String... userids) {
        for (String userid : userids) {
            this.deletePhoto(userid);
        }
    }

    private void close() {
        this.mCache.evictAll();
        this.mLoaderThread.quit();
    }


    private void deletePhoto(String userid) {
        this.mCache.remove(PhotoKey.generateContactKey(userid));
    }

    /**
     * Unlike close, this empties the cache but leaves the loader thread running.
     */
    public void clear() {
        this.mCache.evictAll();
    }


    /**
     * The thread that performs the loading of photos.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback {
        private static final String LOADER_THREAD_NAME = "PhotoLoaderThread";

        private Handler mLoaderThreadHandler;

        public LoaderThread() {
            super(LOADER_THREAD_NAME);
        }

        /**
         * Sends a message to this thread to load requested photos.
         */
        public void requestLoading() {
            // getLooper waits until the HandlerThread's looper exists, and the LoaderThread
            // constructor runs before start, so the handler is built lazily here.
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            // Only one empty message is sent per call; a single handleMessage drains the whole
            // queue, so any extra messages find it empty.
            if (!mRequestedList.isEmpty()) {
                mLoaderThreadHandler.sendEmptyMessage(0);
            }
        }

        /**
         * Receives the above message, loads photos and then sends a message
         * to the main thread to process them.
         */
        @Override
        public boolean handleMessage(Message msg) {
            loadPhotosFromDatabase();
            return true;
        }

        /**
         * Each polled unit is sent to the main handler even when no bitmap was found, so its view
         * still gets the default photo. Only high-resolution contact requests bypass the cache;
         * every other key, including high-resolution non-contact keys, is looked up in the cache
         * alone.
         */
        private void loadPhotosFromDatabase() {
            PhotoUnit current;
            while ((current = mRequestedList.poll()) != null) {
                Bitmap photo = null;
                if (current.highRes && current.key.type == PhotoKey.KeyType.CONTACT) {
                    photo = PhotoInnerUtil.getContactPhoto(current.key.id, true);
                } else {
                    photo = mCache.get(current.key);
                }
                if (photo != null) {
                    current.photo = photo;
                }

                if (mMainHandler != null) {
                    mMainHandler.sendMessage(Message.obtain(mMainHandler, 0, current));
                }
            }
        }
    }

    /**
     * One request: the key it was made for, the view and optional text to update, and the bitmap
     * the loader thread fills in.
     */
    private static class PhotoUnit {
        PhotoKey key;
        Bitmap photo;
        boolean highRes;
        ImageView view;
        TextView text;

    }
}
