/*
 * Process-wide singleton that forwards download work to a lazily created NonApkDownloader and
 * manages small side files used for resuming. init must run before getInstance; init also sets up
 * DownloadNotificationManager, and destroy cancels the downloader, removes notifications and
 * clears the instance. Download requests, cancels, SD-card eject and notification actions all go
 * to the one downloader, created on first need. A download file F can have a sibling F.etag
 * holding "etag:length", written by createETagFile and read back by getETag and getWholeFileSize.
 */
package com.daltedex.andes.net.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.daltedex.andes.tools.debug.TLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import junit.framework.Assert;

public class DownloadManager {

  public static final int TYPE_IME = 0;
  public static final int TYPE_NON_APK = 2;

  private static DownloadManager sInstance;
  private Context mContext;

  /**
   * Stays null until the first download or getDownloader call, so the forwarding methods check it
   * first.
   */
  NonApkDownloader mNonApkDownloader;

  /**
   * Appended to the download file's own name, so "a.zip" pairs with "a.zip.etag" in the same
   * directory.
   */
  private static String ETAG_EXT = ".etag";

  public static boolean isInitialized() {
    return sInstance != null;
  }

  public static void init(Context context) {
    sInstance = new DownloadManager(context);
    DownloadNotificationManager.init(context);
  }

  /**
   * Needs a prior init: with sInstance null, reading its downloader throws NullPointerException.
   */
  public static void destroy() {
    if (sInstance.mNonApkDownloader != null) {
      sInstance.mNonApkDownloader.cancelDownload();
    }

    DownloadNotificationManager.destory();
    sInstance = null;
  }

  public static DownloadManager getInstance() {
    // Throws junit's AssertionFailedError if init was never called or destroy has already run.
    Assert.assertNotNull(sInstance);
    return sInstance;
  }

  private DownloadManager(Context context) {
    mContext = context;
  }

  Context getContext() {
    return mContext;
  }

  public NonApkDownloader getNonApkDownloader() {
    return mNonApkDownloader;
  }

  public void downloadUrlApk(String url, String targetFilePath, String displayName, MultiPackDownloader.IDownloaderCallback callback) {
    if (mNonApkDownloader == null) {
      mNonApkDownloader = new NonApkDownloader(mContext, true);
    }

    // The path is resolved under the app's internal files directory, e.g. "skins/a.zip" becomes
    // filesDir/skins/a.zip.
    File target = new File(mContext.getFilesDir(), targetFilePath);
    mNonApkDownloader.downloadFile(url, target, displayName, callback);
  }

  public void downloadApk(String appId, String fileDescription, String localVersion) {
    if (mNonApkDownloader == null) {
      mNonApkDownloader = new NonApkDownloader(mContext, true);
    }

    // The argument order differs from this method's: localVersion comes before fileDescription,
    // and the last argument is null.
    mNonApkDownloader.download(appId, localVersion, fileDescription, null);
  }

  public Pair<Integer, SingleFileDownloader> getDownloader(String pkgUrl) {
    // Null or empty URLs return null without creating the downloader.
    if (TextUtils.isEmpty(pkgUrl)) {
      return null;
    }

    if (mNonApkDownloader == null) {
      mNonApkDownloader = new NonApkDownloader(mContext, true);
    }

    return mNonApkDownloader.getDownloader(pkgUrl);
  }

  public void releaseDownloader(int type) {

  }

  public void cancelDownload(int id) {
    if (mNonApkDownloader != null) {
      mNonApkDownloader.cancelDownload(id);
    }
  }

  public void onSdcardEject() {
    if (mNonApkDownloader != null) {
      mNonApkDownloader.onSdcardEject();
    }
  }

  public void processPendingIntent(int type, int action, int status, String appId) {
    // Only TYPE_NON_APK is acted on; any other type, TYPE_IME included, is ignored.
    switch (type) {
      case DownloadManager.TYPE_NON_APK:
        if (mNonApkDownloader != null) {
          mNonApkDownloader.processPendingIntent(action, status, appId);
        }
    }
  }

  /**
   * Takes the size from available() on a freshly opened stream; a missing file or I/O error gives
   * 0, the same result as an empty file.
   */
  public int getPartFileSize(File downloadFile) {
    FileInputStream stream;
    int size = 0;
    try {
      stream = new FileInputStream(downloadFile);
      size = stream.available();
      stream.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return 0;
    } catch (IOException e) {
      e.printStackTrace();
      return 0;
    }
    return size;
  }

  /**
   * Writes "ETag:fileLen", e.g. "abc:4096"; FileWriter truncates any earlier content, and on
   * failure the partial file is deleted and false returned.
   */
  public boolean createETagFile(File downloadFile, String ETag, int fileLen) {
    String etagFileName = downloadFile.getName() + ETAG_EXT;
    File etagFile = new File(downloadFile.getParentFile(), etagFileName);

    FileWriter fw = null;
    try {
      etagFile.createNewFile();
      fw = new FileWriter(etagFile);
      fw.write(ETag + ":" + String.valueOf(fileLen));
      fw.close();
    } catch (IOException e) {
      if (fw != null) {
        try {
          fw.close();
        } catch (IOException ignored) {
        }
      }
      etagFile.delete();
      return false;
    }
    return true;
  }

  /**
   * Returns true whether or not a side file existed or was deleted.
   */
  public boolean removeETagFile(File downloadFile) {
    String etagFileName = downloadFile.getName() + ETAG_EXT;
    File etagFile = new File(downloadFile.getParentFile(), etagFileName);

    if (etagFile.exists()) {
      etagFile.delete();
    }
    return true;
  }

  /**
   * 从 ETag 文件内容中读取到 etag 值
   */
  private String getETagPart(String info) {
    if (TextUtils.isEmpty(info)) {
      return null;
    }

    // Splits at the last colon so an ETag containing colons survives: "a:b:4096" gives "a:b".
    int split_index = info.lastIndexOf(":");
    if (split_index < 0) {
      return null;
    }
    String etag = info.substring(0, split_index);
    return etag;
  }

  /**
   * 从 ETag 文件内容中读取到文件总大小
   */
  private String getFileLenPart(String info) {
    if (TextUtils.isEmpty(info)) {
      return null;
    }

    // With no colon the index is -1 and the whole string is returned, leaving the caller's digit
    // check to reject it.
    int split_index = info.lastIndexOf(":");
    String file_size = info.substring(split_index + 1, info.length());
    return file_size;
  }

  /**
   * 从 ETag 文件中读取 etag 值
   */
  public String getETag(File downloadFile) {
    TLog.d("DownloadManager", "downloadFileName: " + downloadFile.getName());
    String etagFileName = downloadFile.getName() + ETAG_EXT;
    File etagFile = new File(downloadFile.getParentFile(), etagFileName);
    if(etagFile.exists()) {
      try {
        FileReader fr = new FileReader(etagFile);
        char[] buf = new char[1024];
        int n;
        StringBuilder sb = new StringBuilder();

        // Reads the whole side file in 1024-char chunks before splitting.
        while((n = fr.read(buf, 0, 1024)) != -1) {
          sb.append(buf, 0, n);
        }
        fr.close();

        // Null when the content is empty or has no colon.
        return getETagPart(sb.toString());
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Null when no side file exists or reading fails.
    return null;
  }

  /**
   * 从 ETag 文件中获取文件总大小
   * @return  -1 表示读取文件错误，没有获取成功. 非负整数表示文件总大小
   */
  public int getWholeFileSize(File downloadFile) {
    String etagFileName = downloadFile.getName() + ETAG_EXT;
    File etagFile = new File(downloadFile.getParentFile(), etagFileName);
    int fileSize = -1;

    if(etagFile.exists()) {
      try {
        FileReader fr = new FileReader(etagFile);
        char[] buf = new char[1024];
        int n;
        StringBuilder sb = new StringBuilder();

        while((n = fr.read(buf, 0, 1024)) != -1) {
          sb.append(buf, 0, n);
        }
        fr.close();

        String fileLen = getFileLenPart(sb.toString());
        // Only a digits-only tail is parsed: "abc:4096" gives 4096, while "abc:-1" or "abc:x"
        // leave the result at -1.
        if (fileLen != null && TextUtils.isDigitsOnly(fileLen)) {
          fileSize = Integer.parseInt(fileLen);
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return fileSize;
  }
}
