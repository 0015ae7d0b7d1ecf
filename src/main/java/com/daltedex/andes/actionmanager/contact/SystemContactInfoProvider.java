/*
 * Reads the device contacts through ContentResolver queries and turns each row into a
 * SystemContactInfo. There are four sources: the Contacts table (id, display name and photo), Data
 * rows of phone type, Data rows of custom-protocol IM type, and the SIM card's icc/adn table. Each
 * query method builds a fresh list, logs and swallows any exception, and closes the cursor in a
 * finally block, so a failure returns the rows read up to that point, possibly none. The id query
 * also stores its list in a static field that canLoadSystemContact checks.
 */
package com.daltedex.andes.actionmanager.contact;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.model.PhoneNumber;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PhoneNumberUtil;

import java.util.ArrayList;

public class SystemContactInfoProvider
{
    private static final String TAG = "SystemContactInfoProvider";
    private static final Uri CONTACT_URI = ContactsContract.Contacts.CONTENT_URI;
    private static final String[] CONTACT_PROJECTION = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID};
    /**
     * These indexes follow the order of CONTACT_PROJECTION, so a change to one needs a matching
     * change to the other.
     */
    private static final int CONTACT_ID_COLUMN_INDEX = 0;
    private static final int CONTACT_DISPLAY_COLUMN_INDEX = 1;

    private static final int CONTACT_PHOTO_COLUMN_INDEX = 2;

    private static final Uri PHONE_URI = ContactsContract.Data.CONTENT_URI;
    private static final String[] PHONE_PROJECTION = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
    private static final int PHONE_ID_COLUMN_INDEX = 0;
    private static final int PHONE_CONTACT_ID_COLUMN_INDEX = 1;
    private static final int PHONE_NUMBER_COLUMN_INDEX = 2;
    /**
     * Restricts Data rows to the phone mimetype.
     */
    private static final String PHONE_SELECTION = ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?";
    private static final String[] PHONE_SELECTION_ARGS = {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

    private static final Uri IM_URI = ContactsContract.Data.CONTENT_URI;
    private static final String[] IM_PROJECTION = {ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1, ContactsContract.Data.DATA5, ContactsContract.Data.DATA6};
    private static final int IM_ID_COLUMN_INDEX = 0;
    private static final int IM_CONTACT_ID_COLUMN_INDEX = 1;
    private static final int IM_COLUMN_INDEX = 2;

    private static final int IM_PROTOCOL_TYPE_INDEX = 3;
    private static final int IM_PROTOCOL_CUSTOM_INDEX = 4;
    /**
     * Selects IM rows whose DATA5 protocol is PROTOCOL_CUSTOM. The protocol name in DATA6 is
     * checked per row later.
     */
    private static final String IM_SELECTION = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DATA5 + "=?";
    private static final String[] IM_SELECTION_ARGS = {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM)};

    /**
     * SIM contacts come from the icc/adn provider, whose columns are named directly rather than
     * through ContactsContract.
     */
    private static final Uri SIM_URL = Uri.parse("content://icc/adn"); //SIM卡
    private static final String[] SIM_PROJECTION = {"_id", "name", "number"};
    private static final int SIM_ID_COLUMN_INDEX = 0;
    private static final int SIM_NAME_COLUMN_INDEX = 1;
    private static final int SIM_NUMBER_COLUMN_INDEX = 2;

    /**
     * Holds the list from the most recent queryContactTableIndexedById call and is null until the
     * first call. It is shared by every caller of this class.
     */
    private static ArrayList<SystemContactInfo> mLastQueriedIdIndexSystemContactList = null;


    /**
     * Contact rows carry only id, name and photo id; number and user id stay null for the
     * assistant to fill in.
     */
    public static ArrayList<SystemContactInfo> queryContactTableIndexedById()
    {
        ArrayList<SystemContactInfo> systemContactInfos = new ArrayList<>();
        ContentResolver resolver = TPApplication.getAppContext().getContentResolver();
        Cursor cursor = null;
        try
        {
            cursor = resolver.query(CONTACT_URI, CONTACT_PROJECTION, null, null, null);
            // A null cursor or a false moveToFirst leaves the list empty.
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    long contactId = cursor.getLong(CONTACT_ID_COLUMN_INDEX);
                    String displayName = cursor.getString(CONTACT_DISPLAY_COLUMN_INDEX);
                    long photoId = cursor.getLong(CONTACT_PHOTO_COLUMN_INDEX);
                    SystemContactInfo tmpContact = new SystemContactInfo(contactId, null, null, displayName, photoId);
                    systemContactInfos.add(tmpContact);
                } while (cursor.moveToNext());
            }
        } catch (Exception e)
        {
            TLog.printStackTrace(e);
        } finally
        {
            try
            {
                // Closing is guarded, so an error while closing is logged and the list is still
                // returned.
                if (null != cursor && !cursor.isClosed())
                {
                    cursor.close();
                }
            } catch (Exception e)
            {
                TLog.printStackTrace(e);
            }
        }
        // The list is stored even when the query failed, so canLoadSystemContact treats a failure
        // like an empty table.
        mLastQueriedIdIndexSystemContactList = systemContactInfos;
        return systemContactInfos;
    }

    /**
     * Phone rows come first, then IM rows. Both put their value in contactPhoneNumber, and the
     * assistant tells them apart by that value.
     */
    public static ArrayList<SystemContactInfo> queryContactTableIndexedForNumberAndUserId()
    {
        ArrayList<SystemContactInfo> systemContactInfos = queryContactTableIndexedByPhoneNumber();
        if (null == systemContactInfos)
        {
            systemContactInfos = new ArrayList<>();
        }
        ArrayList<SystemContactInfo> systemContactInfosIndexedByIm = queryContactTableIndexedByIm();
        systemContactInfos.addAll(systemContactInfosIndexedByIm);
        return systemContactInfos;
    }

    public static ArrayList<SystemContactInfo> queryContactTableIndexedByPhoneNumber()
    {
        ArrayList<SystemContactInfo> systemContactInfos = new ArrayList<>();
        ContentResolver resolver = TPApplication.getAppContext().getContentResolver();
        Cursor cursor = null;
        try
        {
            cursor = resolver.query(PHONE_URI, PHONE_PROJECTION, PHONE_SELECTION, PHONE_SELECTION_ARGS, null);
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    String number = cursor.getString(PHONE_NUMBER_COLUMN_INDEX);
                    // A value that already looks like a user id keeps its form; every other number
                    // goes through PhoneNumber normalization.
                    number = !PhoneNumberUtil.isAndesUserId(number) ? new PhoneNumber(number).getNormalized() : number;

                    long contactId = cursor.getLong(PHONE_CONTACT_ID_COLUMN_INDEX);
                    // One entry is made per phone row, so a contact with several numbers appears
                    // several times with the same contact id.
                    SystemContactInfo tmpContact = new SystemContactInfo(contactId, number, null, null, -1);
                    systemContactInfos.add(tmpContact);
                } while (cursor.moveToNext());
            }
        } catch (Exception e)
        {
            TLog.printStackTrace(e);
        } finally
        {
            try
            {
                if (null != cursor && !cursor.isClosed())
                {
                    cursor.close();
                }
            } catch (Exception e)
            {
                TLog.printStackTrace(e);
            }
        }
        return systemContactInfos;
    }

    /**
     * An IM row is kept when its custom protocol name is "BiBi" or its DATA1 value passes
     * isAndesUserId. The value goes into the number slot, and the user id is left null.
     */
    private static ArrayList<SystemContactInfo> queryContactTableIndexedByIm()
    {
        ArrayList<SystemContactInfo> systemContactInfos = new ArrayList<>();
        ContentResolver resolver = TPApplication.getAppContext().getContentResolver();
        Cursor cursor = null;
        try
        {
            // queried with mimetype = vnd.android.cursor.item/im and a custom protocol in DATA5
            cursor = resolver.query(IM_URI, IM_PROJECTION, IM_SELECTION, IM_SELECTION_ARGS, null);
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    String userId = cursor.getString(IM_COLUMN_INDEX);
                    long contactId = cursor.getLong(IM_CONTACT_ID_COLUMN_INDEX);
                    String tag = null;
                    // DATA6 is read as the protocol name only when DATA5 is PROTOCOL_CUSTOM;
                    // otherwise the tag stays null and only the user-id test can keep the row.
                    if (ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM == cursor.getInt(IM_PROTOCOL_TYPE_INDEX))
                    {
                        tag = cursor.getString(IM_PROTOCOL_CUSTOM_INDEX);
                    }
                    if ("BiBi".equals(tag) || PhoneNumberUtil.isAndesUserId(userId))
                    {
                        SystemContactInfo tmpContact = new SystemContactInfo(contactId, userId, null, null, -1);
                        systemContactInfos.add(tmpContact);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e)
        {
            TLog.printStackTrace(e);
        } finally
        {
            try
            {
                if (null != cursor && !cursor.isClosed())
                {
                    cursor.close();
                }
            } catch (Exception e)
            {
                TLog.printStackTrace(e);
            }
        }
        return systemContactInfos;
    }

    public static ArrayList<SystemContactInfo> queryContactTableFromSimCard()
    {
        ArrayList<SystemContactInfo> systemContactInfos = new ArrayList<>();
        ContentResolver resolver = TPApplication.getAppContext().getContentResolver();
        Cursor cursor = null;
        try
        {
            // A null cursor or an exception from the SIM provider leaves the list empty.
            cursor = resolver.query(SIM_URL, SIM_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    long contactId = cursor.getLong(SIM_ID_COLUMN_INDEX);
                    String name = cursor.getString(SIM_NAME_COLUMN_INDEX);
                    // The number is normalized here, and the assistant cleans and normalizes it
                    // again before using it as a key.
                    String number = PhoneNumberUtil.getNormalizedPhoneNumber(cursor.getString(SIM_NUMBER_COLUMN_INDEX));
                    SystemContactInfo tmpContact = new SystemContactInfo(contactId, number, null, name, -1);
                    systemContactInfos.add(tmpContact);
                } while (cursor.moveToNext());

            }
        } catch (Exception e)
        {
            TLog.printStackTrace(e);
        } finally
        {
            try
            {
                if (null != cursor && !cursor.isClosed())
                {
                    cursor.close();
                }
            } catch (Exception e)
            {
                TLog.printStackTrace(e);
            }
        }
        return systemContactInfos;
    }

    /**
     * Returns true when the id table has never been queried or its last query returned rows.
     * Passing true runs the query first, so an empty or failed query then gives false.
     */
    public static boolean canLoadSystemContact(boolean recheckContactTable)
    {
        if (recheckContactTable)
        {
            queryContactTableIndexedById();
        }
        return null == mLastQueriedIdIndexSystemContactList || mLastQueriedIdIndexSystemContactList.size() > 0;
    }
}
