/*
 * Both loaders declare a local list and return it unchanged, so each returns null and callers must
 * handle a null list.
 */
package com.daltedex.andes.actionmanager.contact;

import com.daltedex.andes.model.basic.ContactItem;

import java.util.ArrayList;

public class ContactAssist {

    public static ArrayList<ContactItem> loadContactListFromDatabase() {
        ArrayList<ContactItem> backupContactInfoList = null;


        return backupContactInfoList;
    }


    public static ArrayList<ContactItem> loadContactListFromSystem() {
        ArrayList<ContactItem> systemLoadedList = null;


        return systemLoadedList;
    }
}
