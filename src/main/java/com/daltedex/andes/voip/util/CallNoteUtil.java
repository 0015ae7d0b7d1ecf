/*
 * Helpers for call recordings and notes kept in a "record" folder on external storage, whose file
 * names carry id, normalized number, number, date and name separated by '$'. dataUpdate renames
 * these files when a contact's id or normalized number changes. getShareIntentItem moves preferred
 * share targets to the front of the resolved activities, using a name list loaded lazily from
 * preferences or from defaults. A per-number map of hang-up view responses is loaded lazily from a
 * private serialized file and written back after each change. Timestamps are formatted and parsed
 * with one shared "yyyy_MM_dd HH_mm_ss" pattern.
 */
package com.daltedex.andes.voip.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.storage.ExternalStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CallNoteUtil {

    // order: rowId, normalizedNumber, number, date, name
    public final static int CALL_NOTE_ID = 0;

    public final static int CALL_NOTE_NORMALIZED_NUMBER = 1;

    public final static int CALL_NOTE_NUMBER = 2;

    /**
     * In note (.txt) names the date is the last field and still carries the ".txt" extension.
     */
    public final static int CALL_NOTE_DATE = 3;

    /**
     * In recording names this last field still carries ".amr", which dataUpdate removes by
     * dropping four characters.
     */
    public final static int CALL_NOTE_CUSTOM_NAME = 4;

    /**
     * Because fields are split on '$', none of the five values may contain that character.
     */
    public final static String RECORD_FILE_FORMAT = "%s$%s$%s$%s$%s.amr"; // $
                                                                           // 唯一标识

    public final static String RECORD_FILE_FORMAT_WAV = "%s$%s$%s$%s$%s.amr.wav"; // $
                                                                                   // 唯一标识

    public final static String REMARK_FILE_FORMAT = "%s$%s$%s$%s.txt"; // $
                                                                        // 唯一标识

    public final static String FILE_FOLDER = "record";

    /**
     * Number of preference slots read and written, and of names getShareIntentItem indexes, so
     * sSharedPkgName needs at least this many entries.
     */
    public static final int MAX_CUSTOM_SHARED_PKG_NAME = 4;

    public static final String[] DEFAULT_SHARED_PKG_NAME = { "evernote", "mail", "weibo", "weixin" };

    /**
     * Filled with a slot index from 0 to 3 to form each preference key.
     */
    public static final String SHARED_PACKAGE_NAME = "shared_package_name_%s";

    /**
     * Null until getShareIntentItem first loads it; setSharedList needs it loaded.
     */
    public static ArrayList<String> sSharedPkgName = null;

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd HH_mm_ss", Locale.US);

    private static boolean sHasCallNote = false;

    /**
     * Uses the default time zone, giving text in the "yyyy_MM_dd HH_mm_ss" pattern.
     */
    public static String getCalendarTime() {
        Calendar localCalendar = Calendar.getInstance();
        return sdf.format(localCalendar.getTime());
    }

    public static String getRecordPath() {
        return FILE_FOLDER;
    }

    public static long getFileDateInSystem(String fileTime) {
        long time = 0;
        try {
            // parse(String) reads from the start of the text, and text that does not match leaves
            // the result at 0.
            time = sdf.parse(fileTime).getTime();
        } catch (ParseException e) {

        }
        return time;
    }

    public static boolean isSuperTime(String fileTime, String fileName) {
        long calltime = getFileDateInSystem(fileTime);
        long filetime = getFileDateInSystem(fileName);
        // An unparseable fileName yields 0, so the result is false unless fileTime also fails,
        // since 0 >= 0.
        if (filetime >= calltime) {
            return true;
        }
        return false;
    }

    public static String formatConnectedDuration(long recordSeconds) {
        long hours = 0;
        long minutes = 0;
        long seconds = 0;
        // Example: 3725 gives 1 hour and a remainder of 125, then 2 minutes and 5 seconds, so
        // "1:02:05"; hours are never padded.
        if (recordSeconds >= 3600) {
            hours = recordSeconds / 3600;
            recordSeconds -= hours * 3600;
        }
        if (recordSeconds >= 60) {
            minutes = recordSeconds / 60;
            recordSeconds -= minutes * 60;
        }
        seconds = recordSeconds;
        return String.format("%s:%s:%s", hours, getTimeString(minutes), getTimeString(seconds));
    }

    private static String getTimeString(long time) {
        if (time < 10) {
            return String.format("0%s", time);
        }
        return String.valueOf(time);
    }

    public static boolean hasRecordData() {
        File sdFile = ExternalStorage.getDirectory(getRecordPath());
        if (sdFile != null) {
            File[] files = sdFile.listFiles();
            // True only when the folder lists more than one entry; a null directory gives false.
            return files.length > 1;
        }
        return false;
    }

    public static List<ResolveInfo> getShareIntentItem(Intent intent) {
        if (null == CallNoteUtil.sSharedPkgName) {
            loadCustomSharedList();
        }
        List<ResolveInfo> resInfo = TPApplication.getAppContext().getPackageManager().queryIntentActivities(intent, 0);
        // move the preferred packages to the front, the first one ending up on top
        for (int j = CallNoteUtil.MAX_CUSTOM_SHARED_PKG_NAME - 1; j >= 0; j--) {
            for (int i = 0; i < resInfo.size(); i++) {
                // Matching is by substring and moves only the first matching activity; an empty
                // stored name matches entry 0 and leaves the order unchanged.
                if (resInfo.get(i).activityInfo.packageName.contains(CallNoteUtil.sSharedPkgName.get(j))) {
                    ResolveInfo ri = resInfo.get(i);
                    resInfo.remove(i);
                    resInfo.add(0, ri);
                    break;
                }
            }
        }
        return resInfo;
    }

    private static void loadCustomSharedList() {
        sSharedPkgName = new ArrayList<String>();
        String key = String.format(SHARED_PACKAGE_NAME, 0);
        // An empty slot 0 selects the four defaults; otherwise all four slots are read, and empty
        // ones become "".
        if (TextUtils.isEmpty(PrefUtil.getKeyString(key, ""))) {
            for (String pkg : DEFAULT_SHARED_PKG_NAME) {
                sSharedPkgName.add(pkg);
            }
        } else {
            for (int i = 0; i < MAX_CUSTOM_SHARED_PKG_NAME; i++) {
                key = String.format(SHARED_PACKAGE_NAME, i);
                sSharedPkgName.add(PrefUtil.getKeyString(key, ""));
            }
        }
    }

    public static void setSharedList() {
        String key = null;
        // Writes exactly four slots from sSharedPkgName, so the list must already hold at least
        // four names.
        for (int i = 0; i < MAX_CUSTOM_SHARED_PKG_NAME; i++) {
            key = String.format(SHARED_PACKAGE_NAME, i);
            PrefUtil.setKey(key, sSharedPkgName.get(i));
        }
    }

    public static void dataUpdate(final long oldId, final String oldNorNum, long newId, String newNorNum) {
        // only rename when the id or the number is kept and something actually changed
        if (oldId != newId && !oldNorNum.equals(newNorNum)) {
            return;
        }
        if (oldId == newId && oldNorNum == newNorNum) {
            return;
        }
        // Runs when the id is kept and the number text is equal by equals but a different
        // instance, or when exactly one of id and number changed.
        File sdFile = ExternalStorage.getDirectory(getRecordPath());
        if (sdFile != null) {
            File[] files = sdFile.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    // ".amr.wav" names end in ".wav", so those files are not renamed here.
                    if (filename.endsWith(".amr") || filename.endsWith(".txt")) {
                        String[] data = filename.split("\\$");
                        if (data.length >= 4) {
                            try {
                                // Names whose first field is not a number are rejected instead of
                                // throwing.
                                long id = Long.valueOf(data[CallNoteUtil.CALL_NOTE_ID]);
                                String normalizedNumber = data[CallNoteUtil.CALL_NOTE_NORMALIZED_NUMBER];
                                if (normalizedNumber.equals(oldNorNum) && id == oldId) {
                                    return true;
                                }
                            } catch (NumberFormatException e) {
                                return false;
                            }
                        }
                    }
                    return false;
                }

            });

            if (files != null) {

                for (File file : files) {
                    // The filter guarantees at least four fields, so index 2 exists.
                    String[] data = file.getName().split("\\$");
                    String number = data[CallNoteUtil.CALL_NOTE_NUMBER];
                    if (file.getName().endsWith(".amr")) {
                        // Example: "12$N$n$D$Bob.amr" gives customName "Bob" and becomes
                        // "newId$newNorNum$n$D$Bob.amr" in the same directory.
                        if (data.length >= 5) {
                            String date = data[CallNoteUtil.CALL_NOTE_DATE];
                            String customName = data[CallNoteUtil.CALL_NOTE_CUSTOM_NAME].substring(0,
                                    data[CallNoteUtil.CALL_NOTE_CUSTOM_NAME].length() - 4);
                            file.renameTo(new File(String.format("%s/%s", file.getParent(),
                                    String.format(RECORD_FILE_FORMAT, newId, newNorNum, number, date, customName))));
                        }
                    } else {
                        if (data.length >= 4) {
                            // The date field carries ".txt", which is removed before the new name
                            // is built with REMARK_FILE_FORMAT.
                            String date = data[CallNoteUtil.CALL_NOTE_DATE].substring(0,
                                    data[CallNoteUtil.CALL_NOTE_DATE].length() - 4);
                            file.renameTo(new File(String.format("%s/%s", file.getParent(),
                                    String.format(REMARK_FILE_FORMAT, newId, newNorNum, number, date))));
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a normalized number to its response bits; loaded on first use by either public method
     * below.
     */
    private static volatile HashMap<String, Integer> sHangupViewNumbers = null;

    private static final String HANGUP_VIEW_NUMBER_LIST = "hangupviewnumberlist.cache";

    public static boolean shouldShowHangupView(String normalizedNumber) {
        // A number with no entry always shows the view.
        if (sHangupViewNumbers == null) {
            sHangupViewNumbers = loadNumberFromHangupView();
        }

        // a stored value of exactly 4 hides the view for this number
        return !sHangupViewNumbers.containsKey(normalizedNumber)
                || sHangupViewNumbers.get(normalizedNumber) != 4;
    }

    public static void saveNumberToHangupView(String normalizedNumber, boolean operation) {
        if (sHangupViewNumbers == null) {
            sHangupViewNumbers = loadNumberFromHangupView();
        }

        if (!sHangupViewNumbers.containsKey(normalizedNumber)) {
            // The first response stores 1 for true and 0 for false.
            sHangupViewNumbers.put(normalizedNumber, operation ? 1 : 0);
        } else {
            int ret = sHangupViewNumbers.get(normalizedNumber);
            // Values above 3 are final, so later calls change nothing and skip the save. Example:
            // false then false gives 0 then 4, which hides the view; true then true gives 1 then
            // 7.
            if (ret > 3) {
                return;
            }

            int result = operation ? ret | 6 : ret | 4;
            sHangupViewNumbers.put(normalizedNumber, result);
        }

        // The whole map is rewritten after each change.
        saveNumber();
    }

    /**
     * A missing file on first use, a wrong stored class, or a runtime failure all leave ret null,
     * so an empty map is returned.
     */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Integer> loadNumberFromHangupView() {
        HashMap<String, Integer> ret = null;
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(TPApplication.getAppContext().openFileInput(HANGUP_VIEW_NUMBER_LIST));
            if (input != null) {
                ret = (HashMap<String, Integer>) input.readObject();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            TLog.printStackTrace(e);
        } catch (RuntimeException e) {
            TLog.printStackTrace(e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (ret == null) {
            ret = new HashMap<String, Integer>();
        }

        return ret;
    }

    /**
     * Replaces the private file with the current map; failures are only printed, and the in-memory
     * map stays as it is.
     */
    private static void saveNumber() {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(TPApplication.getAppContext().openFileOutput(HANGUP_VIEW_NUMBER_LIST,
                    Context.MODE_PRIVATE));
            if (out != null) {
                out.writeObject(sHangupViewNumbers);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
