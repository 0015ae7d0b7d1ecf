/*
 * Reads and writes per-user custom ringtone records, stored as CustomRingMetaInfo rows, through
 * DBFlow. When the stored list is loaded, any row whose ring file no longer exists is reset to the
 * default marker and the localized default name. That change is written back to the database, and
 * the same object is returned in the list.
 */
package com.daltedex.andes.utils;

import android.content.Context;

import com.daltedex.andes.model.metainfo.CustomRingMetaInfo;
import com.daltedex.andes.model.metainfo.CustomRingMetaInfo_Table;
import com.daltedex.andes.ui.activity.customring.CustomRingFriendItem;
import com.daltedex.walkietalkie.R;
import com.raizlabs.android.dbflow.runtime.transaction.process.ProcessModelInfo;
import com.raizlabs.android.dbflow.runtime.transaction.process.SaveModelTransaction;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomRingUtil {
    /**
     * This is a marker value, not a file path, and rows holding it are not checked on disk.
     */
    public static String DEFAULT_RING_PATH = "DEFAULT_RING_PATH";

    public static List<CustomRingMetaInfo> getLocalCustomRingFromDB(Context context) {
        List<CustomRingMetaInfo> list = SQLite.select().from(CustomRingMetaInfo.class).queryList();
        for (CustomRingMetaInfo info : list) {
            // Rows with an empty path or the default marker are left unchanged.
            if (android.text.TextUtils.isEmpty(info.ringPath) || info.ringPath.equals(DEFAULT_RING_PATH)) {
                continue;
            }
            File file = new File(info.ringPath);
            if (!file.exists()) {
                info.ringName = context.getString(R.string.ring_tang_default_ring);
                info.ringPath = CustomRingUtil.DEFAULT_RING_PATH;
                updateCustomRingToDB(info);
            }
        }
        return list;
    }

    /**
     * Looks up the single row for the user, and DBFlow's querySingle returns null when no row
     * matches.
     */
    public static CustomRingMetaInfo getCustomRingFromDB(String userId) {
        return SQLite.select().from(CustomRingMetaInfo.class).where(CustomRingMetaInfo_Table.userId.eq(userId)).querySingle();
    }

    public static String getCustomRingPath(String userId) {
        CustomRingMetaInfo customRingMetaInfo = SQLite.select().from(CustomRingMetaInfo.class).where(CustomRingMetaInfo_Table.userId.eq(userId)).querySingle();
        return customRingMetaInfo == null ? null : customRingMetaInfo.ringPath;
    }

    /**
     * Copies the ring name and path from the UI item onto the user's existing row. A row for that
     * user must already exist, because the copy is made onto the result of querySingle.
     */
    public static void updateCustomRingToDB(CustomRingFriendItem ring) {
        CustomRingMetaInfo customRingMetaInfo = SQLite.select().from(CustomRingMetaInfo.class).where(CustomRingMetaInfo_Table.userId.eq(ring.getUserId())).querySingle();
        customRingMetaInfo.ringName = ring.getRingName();
        customRingMetaInfo.ringPath = ring.getRingPath();
        updateCustomRingToDB(customRingMetaInfo);
    }

    public static void updateCustomRingToDB(CustomRingMetaInfo customRingMetaInfo) {
        customRingMetaInfo.update();
    }

    /**
     * Creates a new row per item, copying user id, normalized phone, ring name and path, and saves
     * all rows together through one SaveModelTransaction.
     */
    public static void insertCustomRingToDB(List<CustomRingFriendItem> rings) {
        List<CustomRingMetaInfo> metaInfos = new ArrayList<>();
        for (CustomRingFriendItem friendItem:rings) {
            CustomRingMetaInfo metaInfo = new CustomRingMetaInfo();
            metaInfo.userId = friendItem.getUserId();
            metaInfo.normalizedPhone = friendItem.getNormalizedPhone();
            metaInfo.ringName = friendItem.getRingName();
            metaInfo.ringPath = friendItem.getRingPath();
            metaInfos.add(metaInfo);
        }
        ProcessModelInfo<CustomRingMetaInfo> processModelInfo = ProcessModelInfo.withModels(metaInfos);
        new SaveModelTransaction<CustomRingMetaInfo>(processModelInfo).onExecute();
    }
}
