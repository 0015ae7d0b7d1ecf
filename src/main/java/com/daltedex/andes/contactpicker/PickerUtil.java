/*
 * Static helpers that move system contacts who are not friends into and out of TEngine.
 * getUnFriendsList fetches those contacts and sorts them. The add and delete methods push a given
 * list into the engine or remove it. Deletion spares any contact whose id also belongs to a
 * friend, so shared entries stay in the engine.
 */
package com.daltedex.andes.contactpicker;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.model.TEngine;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.utils.ContactUtil;

import java.util.ArrayList;

public class PickerUtil
{
    public static ArrayList<ContactItem> getUnFriendsList()
    {
        ArrayList<ContactItem> results = ContactUtil.getSystemContactsWithoutFriends();
        ContactUtil.sortContactResult(results);
        return results;
    }

    public static void addUnFriendsToEngine(ArrayList<ContactItem> contacts)
    {
        // The array is sized exactly, so toArray fills it in place.
        ContactItem[] items = new ContactItem[contacts.size()];
        contacts.toArray(items);
        TEngine.getInst().addContactList(items);
    }

    public static void deleteUnFriendsFromEngine(ArrayList<ContactItem> contacts)
    {
        ArrayList<Long> idList = new ArrayList<Long>();
        for (int i = 0; i < contacts.size(); i++)
        {
            idList.add(contacts.get(i).getId());
        }

        // keep contacts that are also friends
        ArrayList<ContactItem> friends = ContactManager.getInst().getAndesFriendList();
        for (ContactItem item : friends)
        {
            if (idList.contains(item.getId()))
            {
                // The cast selects the remove(Object) overload, which removes by value rather than
                // by index.
                idList.remove((Long)item.getId());
            }
        }

        // Each remaining id is unboxed and deleted one at a time.
        for (long id : idList)
        {
            TEngine.getInst().deleteContact(id);
        }
    }
}
