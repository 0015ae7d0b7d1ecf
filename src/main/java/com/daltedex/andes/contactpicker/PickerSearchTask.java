/*
 * Searches device contacts and the SIM card for entries matching a typed query and builds
 * SearchResultDisplayInfo rows for a contact picker; onExecute fills mResult and onCompleted hands
 * that list to the listener. When SearchUtil.needEngineSearch accepts the lowercased query,
 * TEngine name hits are matched to contacts, then to those contacts' phone rows, then to SIM
 * entries. Otherwise a query with digits is matched against stored numbers and a query with
 * Chinese text against names. The static sCurrentQuery, set by each constructor, lets an engine
 * search stop once a newer task exists. A per-run numberList keeps one row per cleaned number.
 */
package com.daltedex.andes.contactpicker;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.search.SearchResultDisplayInfo;
import com.daltedex.andes.model.PhoneNumber;
import com.daltedex.andes.model.TEngine;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.provider.ISearchResult;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.thread.TTask;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.SearchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An instance holds one query and one result list; onExecute only appends to mResult and nothing
 * here clears it, so each run's rows add to those already present.
 */
public class PickerSearchTask extends TTask {
    private static final Uri CONTACT_URI = Contacts.CONTENT_URI;
    /**
     * Column order here fixes the CONTACT_*_COLUMN_INDEX values below; reordering the array means
     * updating those indexes too.
     */
    private static final String[] CONTACT_PROJECTION = new String[] {
            Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID
    };

    private static final int CONTACT_ID_COLUMN_INDEX = 0;
    private static final int CONTACT_DISPLAY_COLUMN_INDEX = 1;
    private static final int CONTACT_PHOTO_COLUMN_INDEX = 2;

    private static final Uri PHONE_URI = Data.CONTENT_URI;
    /**
     * The index constants below follow this array's order: row id, owning contact id, number.
     */
    private static final String[] PHONE_PROJECTION = new String[] {
            Data._ID, Data.CONTACT_ID, Phone.NUMBER
    };
    private static final String PHONE_SELECTION = Data.MIMETYPE + "=?";
    private static final String[] PHONE_SELECTION_ARGS = new String[] {
            Phone.CONTENT_ITEM_TYPE
    };

    private static final int PHONE_ID_COLUMN_INDEX = 0;
    private static final int PHONE_CONTACT_ID_COLUMN_INDEX = 1;
    private static final int PHONE_NUMBER_COLUMN_INDEX = 2;

    /**
     * SIM phonebook provider; its projection columns are literal strings whose order matches the
     * SIM_*_COLUMN_INDEX constants, and the name column is what both SIM lookups filter on.
     */
    private static final Uri SIM_URL = Uri.parse("content://icc/adn");
    private static final String[] SIM_PROJECTION = new String[] {
            /*android.provider.BaseColumns*/ "_id", /*android.provider.Contacts.PeopleColumns*/
            "name", /*android.provider.Contacts.PhonesColumns*/"number"
    };

    private static final int SIM_ID_COLUMN_INDEX = 0;
    private static final int SIM_NAME_COLUMN_INDEX = 1;
    private static final int SIM_NUMBER_COLUMN_INDEX = 2;

    /**
     * The query as typed, kept raw for the letter check, the GLOB patterns and hint calculation,
     * while the engine receives a lowercased copy.
     */
    private String mQuery;
    /**
     * Shared by all instances: the query of the most recently constructed task, compared in
     * goonSearch; volatile so a worker thread sees a write made by the thread that built a newer
     * task.
     */
    private static volatile String sCurrentQuery;

    /**
     * Accumulates display rows across every pass of onExecute and is passed as-is to the listener.
     */
    private ArrayList<SearchResultDisplayInfo> mResult;
    /**
     * Reset at the start of each run and set by goonSearch; true means a newer query superseded
     * this one.
     */
    private boolean mIsCancel;

    private QueryCompleteListener mQueryInfoCompleteListener;

    /**
     * Map keyed by normalized number, read only by the digit-query path: a stored number is shown
     * only when its normalized form is a key here, and the row takes name, number and photo from
     * the mapped ContactItem.
     */
    private ConcurrentHashMap<String, ContactItem> mUnFriendsList;

    /**
     * Receives the accumulated rows once the task completes.
     */
    public interface QueryCompleteListener {
        void onQueryComplete(ArrayList<SearchResultDisplayInfo> result);
    }

    public PickerSearchTask(int id, String query, ConcurrentHashMap<String, ContactItem> unFriendsList, QueryCompleteListener queryInfoCompleteListener) {
        super(id, false);
        this.mQuery = query;
        sCurrentQuery = query;
        this.mUnFriendsList = unFriendsList;
        this.mQueryInfoCompleteListener = queryInfoCompleteListener;
        mResult = new ArrayList<SearchResultDisplayInfo>();
    }

    @Override
    public void onExecute() {
        super.onExecute();
        mIsCancel = false;
        // Letter detection uses the raw query; it decides below whether an engine hit without
        // letters must contain the query literally.
        boolean hasLetterInput = SearchUtil.hasLetterInput(mQuery);

        String lowerQueryText = mQuery.toLowerCase(Locale.US);
        // This flag alone picks the engine branch; the digit and Chinese paths below run only when
        // it is false.
        boolean needEngineSearch = SearchUtil.needEngineSearch(lowerQueryText);

        HashMap<String, Object> sortrecord = new HashMap<String, Object>();
        ContentResolver cr = TPApplication.getAppContext().getContentResolver();

        // contacts maps a contact id to its name row, so phone rows, which carry only a contact
        // id, can find display data; numberList dedups cleaned numbers across the contact and SIM
        // passes; mNameMap maps an engine name to its row.
        HashMap<Long, SearchResultDisplayInfo> contacts = new HashMap<Long, SearchResultDisplayInfo>();
        ArrayList<String> numberList = new ArrayList<String>();
        HashMap<String, SearchResultDisplayInfo> mNameMap = new HashMap<String, SearchResultDisplayInfo>();
        if (needEngineSearch) {
            ArrayList<ISearchResult> engineResult = new ArrayList<ISearchResult>();
            engineResult = TEngine.getInst().query(lowerQueryText, true, false);
            ArrayList<String> mNameList = new ArrayList<String>();
            ArrayList<String> idList = new ArrayList<String>();
            // mIsCancel was just reset, so the real staleness test is goonSearch, run after the
            // engine query returns so a search overtaken while the engine worked is dropped before
            // any provider query.
            if (!mIsCancel) {
                if (goonSearch(mQuery)) {
                    for (ISearchResult iSearchResult : engineResult) {
                        // With letters in the query any non-empty engine hit is kept; without
                        // letters the hit's main text must contain the raw query, e.g. query "李"
                        // keeps a hit "李明" and drops one whose main text lacks "李".
                        if ((hasLetterInput || iSearchResult.getMain().contains(mQuery)) && !TextUtils.isEmpty(iSearchResult.getMain())) {

                            SearchResultDisplayInfo si = new SearchResultDisplayInfo(iSearchResult.getMain(), null, iSearchResult.getMain(), SearchResultDisplayInfo.HINT_MASK_MAIN);
                            si.setHintInfo(iSearchResult.getHitInfo());
                            mNameList.add(iSearchResult.getMain());
                            // A duplicate name overwrites its earlier map entry but appears twice
                            // in mNameList, so the IN list below can repeat a value.
                            mNameMap.put(iSearchResult.getMain(), si);
                        }
                    }
                    String[] names = new String[mNameList.size()];
                    names = mNameList.toArray(names);
                    Cursor cursor = null;
                    try {

                        // One placeholder per name: three names give "display_name IN (?,?,?)",
                        // with the names bound as selection arguments rather than spliced into the
                        // SQL.
                        String inSelectionArgs = CONTACT_PROJECTION[CONTACT_DISPLAY_COLUMN_INDEX] + " IN (";
                        for (int i = 0; i < names.length; i++) {
                            if (i == names.length - 1) {
                                inSelectionArgs += "?)";
                            } else {
                                inSelectionArgs += "?,";
                            }
                        }

                        cursor = cr.query(CONTACT_URI, CONTACT_PROJECTION, inSelectionArgs, names, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                long id = cursor.getLong(CONTACT_ID_COLUMN_INDEX);
                                String Name = cursor.getString(CONTACT_DISPLAY_COLUMN_INDEX);
                                // Each contact whose display name equals a bound name sets that
                                // name row's photo id and is indexed by its contact id; two
                                // contacts with the same name share one row object.
                                SearchResultDisplayInfo si = mNameMap.get(Name);
                                long photoId = cursor.getLong(CONTACT_PHOTO_COLUMN_INDEX);
                                si.setPhotoId(photoId);
                                contacts.put(id, si);
                                idList.add(id + "");
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    Cursor cursorPhone = null;
                    try {
                        // Second stage: fetch the Data rows owned by the matched contacts, using
                        // the same placeholder pattern over contact ids.
                        String[] ids = new String[idList.size()];
                        ids = idList.toArray(ids);

                        String inSelectionArgs1 = PHONE_PROJECTION[PHONE_CONTACT_ID_COLUMN_INDEX] + " IN (";

                        for (int i = 0; i < ids.length; i++) {
                            if (i == ids.length - 1) {
                                inSelectionArgs1 += "?)";
                            } else {
                                inSelectionArgs1 += "?,";
                            }
                        }

                        cursorPhone = cr.query(PHONE_URI, PHONE_PROJECTION, inSelectionArgs1, ids, null);
                        if (cursorPhone != null && cursorPhone.moveToFirst()) {
                            do {
                                String number = cursorPhone.getString(PHONE_NUMBER_COLUMN_INDEX);
                                if (!TextUtils.isEmpty(number)) {
                                    number = PhoneNumberUtil.getCleanedNumberString(number);
                                    String normalizedNummer = PhoneNumberUtil.getNormalizedPhoneNumber(number);
                                    // A number is kept only if PhoneNumberUtil.isChineseMobile
                                    // accepts the cleaned form, it was not seen earlier in this
                                    // run, and ContactManager reports no friend for its normalized
                                    // form; it enters numberList before the contact lookup, so it
                                    // counts as seen even when no row is built.
                                    if (PhoneNumberUtil.isChineseMobile(number)
                                            && !numberList.contains(number)
                                            && !com.daltedex.andes.actionmanager.ContactManager.getInst().hasFriend(normalizedNummer)) {
                                        numberList.add(number);
                                        SearchResultDisplayInfo si = contacts.get(cursorPhone.getLong(PHONE_CONTACT_ID_COLUMN_INDEX));
                                        if (si != null) {
                                            // The new row reuses the name match's title, hint type
                                            // and hint info, with the normalized number as its
                                            // third argument.
                                            SearchResultDisplayInfo item = new SearchResultDisplayInfo(si.getMainTitle(), null, new PhoneNumber(number).getNormalized(), si.getHintType());
                                            item.setHintInfo(si.getHintInfo());
                                            mResult.add(item);
                                        }
                                    }
                                }
                            } while (cursorPhone.moveToNext());
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } finally {
                        if (cursorPhone != null) {
                            try {
                                cursorPhone.close();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Cursor cursorSIM = null;
                    try {

                        // The SIM pass reuses the engine names: entries whose name equals one of
                        // them go through the same mobile, seen and friend checks, so 13800000000
                        // stored both as a contact and on the SIM yields a single row.
                        String inSelectionArgs1 = SIM_PROJECTION[SIM_NAME_COLUMN_INDEX] + " IN (";
                        for (int i = 0; i < names.length; i++) {
                            if (i == names.length - 1) {
                                inSelectionArgs1 += "?)";
                            } else {
                                inSelectionArgs1 += "?,";
                            }
                        }
                        cursorSIM = cr.query(SIM_URL, SIM_PROJECTION, inSelectionArgs1, names, null);
                        if (cursorSIM != null && cursorSIM.moveToFirst()) {
                            do {
                                String id = cursorSIM.getString(SIM_ID_COLUMN_INDEX);
                                String Name = cursorSIM.getString(SIM_NAME_COLUMN_INDEX);
                                String Number = cursorSIM.getString(SIM_NUMBER_COLUMN_INDEX);
                                if (!TextUtils.isEmpty(Number)) {
                                    Number = PhoneNumberUtil.getCleanedNumberString(Number);
                                    String normalizedNummer = PhoneNumberUtil.getNormalizedPhoneNumber(Number);

                                    if (PhoneNumberUtil.isChineseMobile(Number)
                                            && !numberList.contains(Number)
                                            && !com.daltedex.andes.actionmanager.ContactManager.getInst().hasFriend(normalizedNummer)) {
                                        numberList.add(Number);
                                        // SIM entries have no contact id, so the name row is found
                                        // by the SIM name itself.
                                        SearchResultDisplayInfo si = mNameMap.get(Name);
                                        if (si != null) {
                                            SearchResultDisplayInfo item = new SearchResultDisplayInfo(si.getMainTitle(), null, new PhoneNumber(Number).getNormalized(), si.getHintType());
                                            item.setHintInfo(si.getHintInfo());
                                            mResult.add(item);
                                        }
                                    }
                                }

                            } while (cursorSIM.moveToNext());
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } finally {
                        if (cursorSIM != null) {
                            try {
                                cursorSIM.close();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
        }else {
            // Non-engine path: only a query containing digits or Chinese produces rows; any other
            // query leaves mResult empty.
            Cursor cursor = null;
            try {
                if (SearchUtil.isQueryContainDigit(mQuery)) {
                    // GLOB is case-sensitive wildcard matching, so "*138*" finds any stored number
                    // containing 138 exactly as typed; a number stored with spaces or dashes
                    // between those digits does not match.
                    cursor = cr.query(PHONE_URI, PHONE_PROJECTION, Phone.NUMBER + " GLOB ?", new String[] { "*" + mQuery + "*" }, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String number = cursor.getString(PHONE_NUMBER_COLUMN_INDEX);
                            if (!TextUtils.isEmpty(number)) {
                                number = PhoneNumberUtil.getCleanedNumberString(number);
                                // Normalized with PhoneNumber.getNormalized to match the
                                // unFriendsList keys; this path does not use numberList, so the
                                // same number stored twice yields two rows.
                                String normalizedNummer = new PhoneNumber(number).getNormalized();
                                if (mUnFriendsList.containsKey(normalizedNummer)) {
                                    ContactItem ci = mUnFriendsList.get(normalizedNummer);
                                    SearchResultDisplayInfo si = new SearchResultDisplayInfo(ci.getName(), ci.getNormalizedNumber(), number, SearchResultDisplayInfo.HINT_MASK_ALT);
                                    si.setPhotoId(ci.getPhotoId());
                                    // Hint info is computed against the raw query; this row uses
                                    // HINT_MASK_ALT where the name paths use HINT_MASK_MAIN.
                                    si.calculateHintInfo(mQuery);
                                    mResult.add(si);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } else {
                    if (SearchUtil.isQueryContainsChinese(mQuery)) {
                        ArrayList<String> idList = new ArrayList<String>();
                        // Matches the query anywhere in the display name, e.g. "明" matches "李明";
                        // each contact gets its own row with hint info computed from the raw
                        // query.
                        cursor = cr.query(CONTACT_URI, CONTACT_PROJECTION, Contacts.DISPLAY_NAME + " GLOB ?", new String[] { "*" + mQuery + "*" }, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                long id = cursor.getLong(CONTACT_ID_COLUMN_INDEX);
                                String Name = cursor.getString(CONTACT_DISPLAY_COLUMN_INDEX);
                                SearchResultDisplayInfo si = new SearchResultDisplayInfo(Name, null, null, SearchResultDisplayInfo.HINT_MASK_MAIN);
                                si.calculateHintInfo(mQuery);
                                long photoId = cursor.getLong(CONTACT_PHOTO_COLUMN_INDEX);
                                si.setPhotoId(photoId);
                                contacts.put(id, si);
                                idList.add(id + "");
                            } while (cursor.moveToNext());
                        }
                        // This phone stage mirrors the engine branch but applies no friend check,
                        // and it copies the photo id onto the new row.
                        Cursor cursorPhone = null;
                        try {
                            String[] ids = new String[idList.size()];
                            ids = idList.toArray(ids);

                            String inSelectionArgs1 = PHONE_PROJECTION[PHONE_CONTACT_ID_COLUMN_INDEX] + " IN (";
                            for (int i = 0; i < ids.length; i++) {
                                if (i == ids.length - 1) {
                                    inSelectionArgs1 += "?)";
                                } else {
                                    inSelectionArgs1 += "?,";
                                }
                            }

                            cursorPhone = cr.query(PHONE_URI, PHONE_PROJECTION, inSelectionArgs1, ids, null);
                            if (cursorPhone != null && cursorPhone.moveToFirst()) {
                                do {
                                    String number = cursorPhone.getString(PHONE_NUMBER_COLUMN_INDEX);
                                    if (!TextUtils.isEmpty(number)) {
                                        number = PhoneNumberUtil.getCleanedNumberString(number);
                                        if (PhoneNumberUtil.isChineseMobile(number) && !numberList.contains(number)) {
                                            numberList.add(number);
                                            SearchResultDisplayInfo si = contacts.get(cursorPhone.getLong(PHONE_CONTACT_ID_COLUMN_INDEX));
                                            if (si != null) {
                                                SearchResultDisplayInfo item = new SearchResultDisplayInfo(si.getMainTitle(), null, new PhoneNumber(number).getNormalized(), si.getHintType());
                                                item.setHintInfo(si.getHintInfo());
                                                item.setPhotoId(si.getPhotoId());
                                                mResult.add(item);
                                            }
                                        }
                                    }
                                } while (cursorPhone.moveToNext());
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        } finally {
                            if (cursorPhone != null) {
                                try {
                                    cursorPhone.close();
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        Cursor cursorSIM = null;
                        try {

                            // SIM entries are matched by name pattern directly and share
                            // numberList with the contact stage; each row takes the SIM name, the
                            // normalized number as second argument and the cleaned number as
                            // third.
                            String selection = SIM_PROJECTION[SIM_NAME_COLUMN_INDEX] + " GLOB ?";
                            cursorSIM = cr.query(SIM_URL, SIM_PROJECTION, selection, new String[] { "*" + mQuery + "*" }, null);
                            if (cursorSIM != null && cursorSIM.moveToFirst()) {
                                do {
                                    String id = cursorSIM.getString(SIM_ID_COLUMN_INDEX);
                                    String Name = cursorSIM.getString(SIM_NAME_COLUMN_INDEX);
                                    String Number = cursorSIM.getString(SIM_NUMBER_COLUMN_INDEX);
                                    if (!TextUtils.isEmpty(Number)) {
                                        Number = PhoneNumberUtil.getCleanedNumberString(Number);
                                        if (PhoneNumberUtil.isChineseMobile(Number) && !numberList.contains(Number)) {
                                            numberList.add(Number);
                                            SearchResultDisplayInfo si = new SearchResultDisplayInfo(Name, new PhoneNumber(Number).getNormalized(), Number, SearchResultDisplayInfo.HINT_MASK_MAIN);
                                            si.calculateHintInfo(mQuery);
                                            mResult.add(si);
                                        }
                                    }

                                } while (cursorSIM.moveToNext());
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        } finally {
                            if (cursorSIM != null) {
                                try {
                                    cursorSIM.close();
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                }
            } catch (Exception e) {
                // Logs any failure from the digit or contact-name query; the finally closes that
                // first cursor, while the inner cursors have their own finally blocks.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        TLog.d("PickerSearchTask", "result search size:" + mResult.size());
    }

    @Override
    protected void onCompleted() {
        super.onCompleted();
        // The listener receives the live mResult list itself, and no callback is made when the
        // listener is null.
        if (mQueryInfoCompleteListener != null) {
            mQueryInfoCompleteListener.onQueryComplete(mResult);
        }
    }

    // A newer query replaces the current one; stale searches stop early.
    private boolean goonSearch(String queryStr) {
        // Stale when another task was constructed since: a task built for "li" after which one for
        // "lin" was created finds sCurrentQuery "lin" and stops; an equal string counts as current
        // even when set by another instance.
        mIsCancel = !queryStr.equals(sCurrentQuery);
        return !mIsCancel;
    }

}
