/*
 * Reads the phone's contacts, phone-number rows and SIM entries through the ContentResolver and
 * builds ContactItem objects from them. It also sorts those items into letter-grouped order and
 * fills the lookup maps that ContactManager uses. getSystemContactsWithoutFriends loads contacts
 * first and then attaches numbers to them by contact id, and SIM entries come last.
 * getSystemContactItem finds one contact by a fuzzy number match. updateAContactInfo writes server
 * data into UserMetaInfoManager and tells both the local and the peer process about the change.
 */
package com.daltedex.andes.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.echoseeking.EchoUtil;
import com.daltedex.andes.model.PhoneNumber;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.metainfo.UserType;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class ContactUtil {
    private static final String TAG = "ContactUtil";
    private static final Uri CONTACT_URI = ContactsContract.Contacts.CONTENT_URI;
    private static final String[] CONTACT_PROJECTION = new String[]
            {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_ID
            };
    private static final Uri PHONE_URI = Data.CONTENT_URI;
    private static final String[] PHONE_PROJECTION = new String[]
            {
                    Phone._ID,
                    Phone.CONTACT_ID,
                    Phone.NUMBER
            };
    /**
     * Data holds many kinds of rows, so this restricts the query to phone-number rows, whose
     * NUMBER column is stored in DATA1.
     */
    private static final String PHONE_SELECTION = Data.MIMETYPE + "=?";
    private static final String[] PHONE_SELECTION_ARGS = new String[]{Phone.CONTENT_ITEM_TYPE};
    /**
     * sim card content provider
     */
    private static final Uri SIM_URL = Uri
            .parse("content://icc/adn");
    private static final String[] SIM_PROJECTION = new String[]
            {
                    "_id",
                    "name",
                    "number",
            };
    /**
     * These indexes are positions in the matching projection arrays above, so reordering a
     * projection requires changing its indexes too.
     */
    private static final int CONTACT_ID_COLUMN_INDEX = 0;
    private static final int CONTACT_DISPLAY_COLUMN_INDEX = 1;
    private static final int CONTACT_PHOTO_COLUMN_INDEX = 2;
    private static final int PHONE_ID_COLUMN_INDEX = 0;
    private static final int PHONE_CONTACT_ID_COLUMN_INDEX = 1;
    private static final int PHONE_NUMBER_COLUMN_INDEX = 2;
    private static final int SIM_ID_COLUMN_INDEX = 0;
    private static final int SIM_NAME_COLUMN_INDEX = 1;
    private static final int SIM_NUMBER_COLUMN_INDEX = 2;

    /**
     * nameSet and useridMap are optional and skipped when null, but numberMap is always written.
     * ConcurrentHashMap rejects null keys, so every item needs a non-null number, plus a name or
     * user id when those maps are given. A later item with the same number or user id replaces the
     * earlier one. A repeated name adds the new number to that name's set, so "Ann" with two
     * numbers maps to a set of both.
     */
    public static void buildMapForContactManager(ArrayList<ContactItem> datas, ConcurrentHashMap<String, HashSet<String>> nameSet, ConcurrentHashMap<String, ContactItem> useridMap, ConcurrentHashMap<String, ContactItem> numberMap) {
        for (ContactItem item : datas) {
            if (nameSet != null) {
                HashSet<String> list;
                if (nameSet.containsKey(item.getName())) {
                    list = nameSet.get(item.getName());
                } else {
                    list = new HashSet<>();
                }
                // The set is put back even when it already existed, which also covers the branch
                // that created a new one.
                list.add(item.getNormalizedNumber());
                nameSet.put(item.getName(), list);
            }

            if (useridMap != null) {
                useridMap.put(item.getUserId(), item);
            }

            numberMap.put(item.getNormalizedNumber(), item);
        }
    }

    /**
     * Sort keys must be set before sorting because the comparator orders by key first. Items with
     * an empty name get '#', which the comparator moves to the end.
     */
    public static void sortContactResult(ArrayList<ContactItem> confusedList) {
        if (confusedList == null || confusedList.size() == 0) {
            return;
        } else {
            for (ContactItem ci : confusedList) {
                if (ci != null) {
                    ci.setSortKey(getStringSortKey(ci.getName(), '#'));
                }
            }
        }
        sortContacts(confusedList);
    }

    /**
     * Leading characters that are neither letters nor digits are skipped. A name starting with a
     * digit keeps the default key, so "  3abc" gives '#'. A letter is passed to
     * LangUtil.getFirstLetter, so "*Bob" gives getFirstLetter('B').
     */
    public static char getStringSortKey(String str, char defaultSortKey) {
        char sortKey = defaultSortKey;

        if (!TextUtils.isEmpty(str)) {
            int offset = 0;
            char c = str.charAt(offset);

            while (!Character.isLetterOrDigit(c)) {
                offset++;

                if (offset < str.length()) {
                    c = str.charAt(offset);
                } else {
                    // When every character is skipped, '#' is handed to LangUtil.getFirstLetter,
                    // so in that case the key comes from it rather than directly from the default.
                    c = '#';
                    break;
                }
            }

            if (!Character.isDigit(c)) {
                sortKey = LangUtil.getFirstLetter(c);
            }
        }

        return sortKey;
    }

    public static void sortContacts(ArrayList<ContactItem> items) {
        if (items != null) {
            Collections.sort(items, mComparator);
        }
    }

    /**
     * The Chinese-locale collator decides the order of names that share the same sort key.
     */
    static final Collator mCollator = Collator.getInstance(Locale.CHINA);
    /**
     * Ordering rules: different keys compare by char value, so 'A' comes before 'B', except that
     * '#' always sorts after every other key. With equal keys, a null name sorts before a non-null
     * one and two names compare with mCollator. The result is never 0 for different keys, because
     * ">=" maps them to 1 or -1.
     */
    static Comparator<ContactItem> mComparator = new Comparator<ContactItem>() {
        @Override
        public int compare(ContactItem object1, ContactItem object2) {
            int ret = -1;
            if (object1.getSortKey() == object2.getSortKey()) {
                if (object1.getName() == null && object2.getName() == null) {
                    ret = 0;
                } else if (object1.getName() == null) { // 表示none
                    ret = -1;
                } else {
                    if (object2.getName() == null) {
                        ret = 1;
                    } else {
                        ret = mCollator.compare(object1.getName(), object2.getName());
                    }
                }
            } else if (object1.getSortKey() == '#') {
                ret = 1;
            } else {
                if (object2.getSortKey() == '#') {
                    ret = -1;
                } else {
                    ret = object1.getSortKey() >= object2.getSortKey() ? 1 : -1;
                }
            }
            return ret;
        }
    };

    /**
     * Builds one ContactItem per qualifying number, so a contact with two valid mobile numbers
     * appears twice, with the same id, name and photo. A number qualifies when PhoneNumberUtil
     * accepts it as a Chinese mobile number, it has not been taken already, and ContactManager has
     * no friend with that normalized number. Each of the three queries has its own try block, so a
     * failure in one still returns what the others collected.
     */
    public static ArrayList<ContactItem> getSystemContactsWithoutFriends() {
        HashMap<Long, ContactItem> contacts = new HashMap<>();
        ArrayList<ContactItem> list = new ArrayList<ContactItem>();
        ArrayList<String> numberList = new ArrayList<>();

        ContentResolver cr = TPApplication.getAppContext().getContentResolver();
        Cursor contactCursor = null;
        Cursor phoneCursor = null;

        try {
            // The contacts pass must run before the phone pass, because phone rows find their
            // ContactItem in this map by contact id.
            contactCursor = cr.query(CONTACT_URI, CONTACT_PROJECTION, null, null, null);
            if (contactCursor != null) {
                if (contactCursor.moveToFirst()) {
                    do {
                        long cid = contactCursor.getLong(CONTACT_ID_COLUMN_INDEX);
                        String name = contactCursor.getString(CONTACT_DISPLAY_COLUMN_INDEX);

                        ContactItem ci = new ContactItem(cid, name);
                        long photoId = contactCursor.getLong(CONTACT_PHOTO_COLUMN_INDEX);
                        ci.setPhotoId(photoId);
                        contacts.put(cid, ci);
                    } while (contactCursor.moveToNext());
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (contactCursor != null) {
                try {
                    contactCursor.close();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            phoneCursor = cr.query(PHONE_URI, PHONE_PROJECTION, PHONE_SELECTION, PHONE_SELECTION_ARGS, null);
            if (phoneCursor != null) {
                if (phoneCursor.moveToFirst()) {
                    do {
                        String number = phoneCursor.getString(PHONE_NUMBER_COLUMN_INDEX);
                        if (!TextUtils.isEmpty(number)) {
                            number = PhoneNumberUtil.getCleanedNumberString(number);
                            long contactId = phoneCursor.getLong(PHONE_CONTACT_ID_COLUMN_INDEX);
                            // Phone rows whose contact id did not appear in the first query are
                            // skipped.
                            ContactItem ci = contacts.get(contactId);
                            if (ci != null && PhoneNumberUtil.isChineseMobile(number) && !numberList.contains(number) && !ContactManager.getInst().hasFriend(new PhoneNumber(number).getNormalized())) {
                                // numberList is shared with the SIM pass below, so a number
                                // already taken from a contact is not added again from the SIM
                                // card.
                                numberList.add(number);
                                // The first number reuses the loaded ContactItem, and each later
                                // number for that contact gets a fresh copy so the earlier entry
                                // keeps its own number.
                                if (TextUtils.isEmpty(ci.getNormalizedNumber())) {
                                    ci.addPhone(number);
                                    list.add(ci);
                                } else {
                                    ContactItem item = new ContactItem(ci.getId(), ci.getName());
                                    item.addPhone(number);
                                    item.setPhotoId(ci.getPhotoId());
                                    list.add(item);
                                }
                            }
                        }
                    } while (phoneCursor.moveToNext());
                }

            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (phoneCursor != null) {
                try {
                    phoneCursor.close();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        Cursor sim_cursor = null;
        try {
            sim_cursor = cr.query(SIM_URL, SIM_PROJECTION,
                    null, null, null);
            if (sim_cursor != null) {
                if (sim_cursor.moveToFirst()) {
                    do {
                        String id = sim_cursor.getString(SIM_ID_COLUMN_INDEX);
                        String name = sim_cursor.getString(SIM_NAME_COLUMN_INDEX);
                        String phoneNumber = sim_cursor.getString(SIM_NUMBER_COLUMN_INDEX);
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            phoneNumber = PhoneNumberUtil.getCleanedNumberString(phoneNumber);
                            if (PhoneNumberUtil.isChineseMobile(phoneNumber) && !numberList.contains(phoneNumber) && !ContactManager.getInst().hasFriend(new PhoneNumber(phoneNumber).getNormalized())) {
                                numberList.add(phoneNumber);
                                // SIM entries have no matching contact row, so the item takes its
                                // id, name and number straight from the SIM row and has no photo
                                // id set.
                                ContactItem ci = new ContactItem(Long.valueOf(id), name, phoneNumber);
                                list.add(ci);
                            }
                        }
                    } while (sim_cursor.moveToNext());
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (sim_cursor != null) {
                try {
                    sim_cursor.close();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        return list;
    }

    /**
     * Returns false when UserMetaInfoManager has no metadata for the user, and true only for the
     * echo mate and echo stranger types.
     */
    public static boolean isEchoSeekMate(String userId) {
        UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(userId);
        return userMetaInfo != null && (userMetaInfo.userType == UserType.USER_TYPE_ECHO_MATE || userMetaInfo.userType == UserType.USER_TYPE_ECHO_STRANGER);
    }

    /**
     * An 11-character number gets a '*' between every pair of characters, so "12345678901" becomes
     * "1*2*3*4*5*6*7*8*9*0*1". Inside a GLOB pattern each '*' matches any run of characters, so
     * stored numbers containing spaces or dashes still match. Numbers of any other length are
     * returned unchanged.
     */
    private static String getQueryPhoneNumber(String phoneNumber) {
        if (phoneNumber != null && phoneNumber.length() == 11) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < phoneNumber.length(); i++) {
                sb.append(phoneNumber.substring(i, i + 1));
                if (i != phoneNumber.length() - 1) {
                    sb.append("*");
                }
            }
            phoneNumber = sb.toString();
        }
        return phoneNumber;
    }

    public static ContactItem getSystemContactItem(String userId, String phoneNumber) {
        ContentResolver cr = TPApplication.getAppContext().getContentResolver();
        ContactItem ci = null;
        Cursor phoneCursor = null;
        // The number is normalized before the pattern is built, because the pattern is only
        // widened when there are exactly 11 characters.
        phoneNumber = PhoneNumberUtil.getCleanedNormalized(phoneNumber);

        try {
            // The extra '*' on both ends lets the digits appear anywhere in the stored number, for
            // example after a country prefix.
            phoneCursor = cr.query(PHONE_URI, PHONE_PROJECTION, PHONE_SELECTION + " AND " + Data.DATA1 + " GLOB?",
                                    new String[]{PHONE_SELECTION_ARGS[0], "*" + getQueryPhoneNumber(phoneNumber) + "*"}, null);
            if (phoneCursor != null) {
                if (phoneCursor.moveToFirst()) {
                    // Only the first matching phone row is used, and the returned item carries
                    // that row's number as stored rather than the normalized input.
                    String number = phoneCursor.getString(PHONE_NUMBER_COLUMN_INDEX);
                    long contactId = phoneCursor.getLong(PHONE_CONTACT_ID_COLUMN_INDEX);
                    Cursor contactCursor = null;
                    try{
                        contactCursor = cr.query(CONTACT_URI, CONTACT_PROJECTION,
                                ContactsContract.Contacts._ID + "=?",
                                new String[]{String.valueOf(contactId)}, null);
                        if (contactCursor != null) {
                            if (contactCursor.moveToFirst()) {
                                long cid = contactCursor.getLong(CONTACT_ID_COLUMN_INDEX);
                                String name = contactCursor
                                        .getString(CONTACT_DISPLAY_COLUMN_INDEX);

                                // The user id is taken from the caller and not from the provider.
                                ci = new ContactItem(cid, name, number, userId);

                                long photoId = contactCursor
                                        .getLong(CONTACT_PHOTO_COLUMN_INDEX);
                                ci.setPhotoId(photoId);
                            }
                        }

                    }catch (RuntimeException e) {
                        e.printStackTrace();
                        // Resetting here stops an item that was built before the photo read failed
                        // from being returned. The result is null whenever no phone row or contact
                        // row is found.
                        ci = null;
                    }finally {
                        if (contactCursor != null) {
                            try {
                                contactCursor.close();
                            }catch (RuntimeException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (phoneCursor != null) {
                try {
                    phoneCursor.close();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

            }

        }
        return ci;
    }

    /**
     * Stores what the server told about a user (avatar; the nickname too when not a friend);
     * a user with echo tags becomes an echo user.
     */
    public static void updateAContactInfo(ContactItem item, boolean isFriend, boolean hasTag) {
        UserMetaInfoManager manager = UserMetaInfoManager.getInst();
        UserMetaInfo info = manager.getUserMetaInfoByUserId(item.getUserId());
        // A user without stored metadata gets a new record keyed by user id, with the item's
        // normalized number as the contact number.
        if (info == null) {
            info = new UserMetaInfo();
            info.userId = item.getUserId();
            info.contactPhoneNumber = item.getNormalizedNumber();
        }
        // The avatar path is always overwritten, while the nickname is only updated for
        // non-friends.
        info.userAvatarPath = item.getAvatarPath();
        if (!isFriend) {
            info.userNickname = item.getName();
        }
        // save() is called here when the user has no tag, or when EchoUtil.changeToEcho returns
        // false. It is not called when a tagged user converts successfully.
        if (!hasTag || !EchoUtil.changeToEcho(info)) {
            info.save();
        }
        // Listeners in this process and in the peer process are notified whether or not save() ran
        // here.
        manager.onNotifiedDataChange();
        manager.notifyPeerProcessDataChange();
    }
}
