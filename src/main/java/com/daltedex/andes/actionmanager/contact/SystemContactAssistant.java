/*
 * Builds the app's merged view of the device address book and writes new contacts into it.
 * loadSystemContacts pulls three lists from SystemContactInfoProvider in a fixed order: contact
 * rows by id, then phone and IM rows, then SIM card entries. It folds them into one map keyed by a
 * normalized mobile number or a user id, and that map's values become the result. addContact
 * writes a raw contact with a name row and either a phone row or a custom-protocol IM row plus a
 * note, which is the shape the provider's IM query reads back. The static permission flag is the
 * only state kept between calls.
 */
package com.daltedex.andes.actionmanager.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.model.TEngine;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SystemContactAssistant
{
    private static final String BIBI_TAG = "BiBi Friend";
    private static final String TAG = "SystemContactAssistant";
    /**
     * Starts true and is cleared by the first loadSystemContacts whose id query returns a row;
     * nothing here sets it back to true.
     */
    private static boolean sNeedSystemPermission = true;

    public static boolean isNeedSystemPermission()
    {
        return sNeedSystemPermission;
    }

    /**
     * The result holds one entry per key in the number map, so contacts with neither a recognised
     * user id nor a Chinese mobile number are left out. Order follows HashMap iteration.
     */
    public static ArrayList<SystemContactInfo> loadSystemContacts()
    {
        HashMap<Long, SystemContactInfo> contactMapIndexedById = new HashMap<>();
        HashMap<String, SystemContactInfo> contactMapIndexedByNumber = new HashMap<>();

        ArrayList<SystemContactInfo> contactListFromIdTable = SystemContactInfoProvider.queryContactTableIndexedById();
        TLog.d(TAG, "loadSystemContacts: contactListFromIdTable.size() = " + contactListFromIdTable.size());
        // Only a non-empty id table clears the flag, so an empty address book and a failed query
        // look the same here.
        if (contactListFromIdTable.size() > 0)
        {
            sNeedSystemPermission = false;
        }
        for (SystemContactInfo contact : contactListFromIdTable)
        {
            contactMapIndexedById.put(contact.systemContactId, contact);
        }
        ArrayList<SystemContactInfo> contactListFromNumberTable = SystemContactInfoProvider.queryContactTableIndexedForNumberAndUserId();
        for (SystemContactInfo contact : contactListFromNumberTable)
        {
            String userid = null;
            String number = null;
            // IM rows carry the user id in contactPhoneNumber, so each row is classified by its
            // value. A user id is checked first; otherwise a Chinese mobile number is cleaned and
            // then normalized. Any other value leaves both null.
            if (PhoneNumberUtil.isAndesUserId(contact.contactPhoneNumber))
            {
                userid = contact.contactPhoneNumber;
            } else if (PhoneNumberUtil.isChineseMobile(contact.contactPhoneNumber))
            {
                number = PhoneNumberUtil.getNormalizedPhoneNumber(PhoneNumberUtil.getCleanedNumberString
                        (contact.contactPhoneNumber));
            }
            long id = contact.systemContactId;
            SystemContactInfo tempInfo = contactMapIndexedById.get(id);
            // Number rows whose contact id did not appear in the id table are dropped.
            if (null == tempInfo)
            {
                continue;
            }
            if (TextUtils.isEmpty(userid) && TextUtils.isEmpty(number))
            {
                continue;
            }
            // A number already in the map is skipped when this contact has no name, which leaves
            // the earlier entry in place.
            if (contactMapIndexedByNumber.containsKey(number) && TextUtils.isEmpty(tempInfo.contactName))
            {
                continue;
            }
            // The id-table entry starts with a null number, so the first accepted number row
            // mutates it in place. Each later row for the same contact gets its own copy, giving
            // one result entry per number. Example: a contact with two mobiles yields two entries
            // that share its id and name. A user-id row does not set the number, so further
            // user-id rows keep mutating the same object.
            boolean hasPhoneNumber = !(null == tempInfo.contactPhoneNumber);
            if (hasPhoneNumber)
            {
                tempInfo = new SystemContactInfo(tempInfo.systemContactId, number, userid, tempInfo.contactName, tempInfo.contactPhotoId);
                contactMapIndexedByNumber.put(TextUtils.isEmpty(number) ? userid : number, tempInfo);
            } else if (!TextUtils.isEmpty(userid))
            {
                tempInfo.contactUserId = userid;
                contactMapIndexedByNumber.put(userid, tempInfo);
            } else if (!TextUtils.isEmpty(number))
            {
                tempInfo.contactPhoneNumber = number;
                contactMapIndexedByNumber.put(number, tempInfo);
            }
            // The id map is updated to the newest object for this contact, so the next row with
            // this id starts from it.
            contactMapIndexedById.put(id, tempInfo);
        }

        ArrayList<SystemContactInfo> contactListFromSimCard = SystemContactInfoProvider.queryContactTableFromSimCard();
        TLog.d(TAG, "loadSystemContacts: contactListFromSimCard.size() = " + contactListFromSimCard.size());
        // SIM entries are used only for Chinese mobile numbers. An entry is stored when no entry
        // has that number yet, or when it has a non-empty name that differs from the stored one.
        // Example: a number stored as name A that the SIM lists as name B is replaced by the SIM
        // entry, with an empty user id and photo -1.
        for (SystemContactInfo contact : contactListFromSimCard)
        {
            long id = contact.systemContactId;
            String name = contact.contactName;
            String number = contact.contactPhoneNumber;
            // The entry holds the raw SIM number until the normalized form is assigned below, so a
            // number that is not a mobile is never stored.
            SystemContactInfo info = new SystemContactInfo(id, number, "", name, -1);
            if (PhoneNumberUtil.isChineseMobile(number))
            {
                number = PhoneNumberUtil.getNormalizedPhoneNumber(PhoneNumberUtil.getCleanedNumberString(number));
                if (null == contactMapIndexedByNumber.get(number)
                        || (!TextUtils.isEmpty(info.contactName) && !TextUtils.equals(contactMapIndexedByNumber.get(number).contactName, name)))
                {
                    info.contactPhoneNumber = number;
                    contactMapIndexedById.put(id, info);
                    contactMapIndexedByNumber.put(number, info);
                }
            }
        }

        return new ArrayList<>(contactMapIndexedByNumber.values());
    }

    /**
     * Returns true once the raw contact gets a positive id. The data-row inserts and the engine
     * call run after that, and any exception they throw is only printed, so the id alone decides
     * the result. If the first insert or id parsing throws, contactId stays -1 and the result is
     * false.
     */
    public static boolean addContact(String name, String number, String userid)
    {
		TLog.d(TAG, "addContact: name = " + name + ", userid = " + userid);
        long contactId = -1;
        try
        {
            Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");

            ContentResolver resolver = TPApplication.getAppContext().getContentResolver();

            ContentValues values = new ContentValues();

            // An empty ContentValues creates the raw contact, and its id links every data row
            // inserted below.
            Uri newContactUri = resolver.insert(uri, values);

            contactId = ContentUris.parseId(newContactUri);

            uri = Uri.parse("content://com.android.contacts/data");

            // add name
            values.put("raw_contact_id", contactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);
            resolver.insert(uri, values);

            // add number or userid
            if (!TextUtils.isEmpty(number))
            {
                values.clear();
                values.put("raw_contact_id", contactId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                resolver.insert(uri, values);
            } else
            {
                // userid
                values.clear();
                values.put("raw_contact_id", contactId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE); //Im

                // custom IM protocol named "BiBi"
                values.put(ContactsContract.Data.DATA5, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
                values.put(ContactsContract.Data.DATA6, "BiBi");

                // DATA1 holds the user id. The provider's IM query reads it back from this column
                // and also matches the protocol name set in DATA6.
                values.put(ContactsContract.Data.DATA1, userid);
                resolver.insert(uri, values);

                // add tag
                values.clear();
                values.put("raw_contact_id", contactId);
                values.put("mimetype", "vnd.android.cursor.item/note");
                values.put("data1", BIBI_TAG);
                resolver.insert(uri, values);
            }
            // The in-memory item gets the number when one was given and otherwise the user id,
            // matching the data row that was written.
            ContactItem contact = new ContactItem(contactId, name, !TextUtils.isEmpty(number) ? number : userid);
            TEngine.getInst().addContactandIndex(contact);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
		TLog.d(TAG, "addContact: contactId = " + contactId);
		return contactId > 0;
    }
}
