/*
 * Loads the custom-ring friend list in two chained background steps and sends each batch to
 * observers. The first step reads saved ring entries from the database, matches each to a contact
 * and records its phone number. Back on the main thread it sends FRIENDS_DATA_INIT, then starts
 * the second step. That step fetches invite friends from the network and keeps those whose number
 * was not found locally and who match a saved contact. It stores them in the database and sends
 * FRIENDS_DATA_CHANGED.
 */
package com.daltedex.andes.ui.activity.customring;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.basic.InviteFriendItem;
import com.daltedex.andes.model.metainfo.CustomRingMetaInfo;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.utils.CustomRingUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;

public class CustomRingFriendViewManager extends Observable {
	
	private Context mContext;
	/**
	 * Holds the normalized numbers of friends found locally. The first task writes it and the
	 * second reads it to skip them. It is never cleared, so a later initInviteFriends call keeps
	 * the earlier numbers.
	 */
	private Set<String> mCustomRingFriendsPhone;
	
	public CustomRingFriendViewManager(Activity context) {
		mContext = context;
		mCustomRingFriendsPhone = new HashSet<String>();
	}
	
	/**
	 * Each call starts a fresh local-then-network chain.
	 */
	public void initInviteFriends() {
		new GetLocalInviteFriendsTask().execute();
	}

	private class GetLocalInviteFriendsTask extends AsyncTask<Void, Void, ArrayList<CustomRingFriendItem>> {

		@Override
		protected ArrayList<CustomRingFriendItem> doInBackground(Void... params) {
			ArrayList<CustomRingFriendItem> customRingFriends = new ArrayList<CustomRingFriendItem>();

			//query customRing friends from local db
			List<CustomRingMetaInfo> LocalCustomRing = CustomRingUtil.getLocalCustomRingFromDB(mContext);
			for (CustomRingMetaInfo ring : LocalCustomRing) {
				// Each saved ring entry is matched to a friend by user id. The contact's
				// normalized number then goes into the phone set.
				ContactItem contactItem = ContactManager.getInst().getFriendByUserId(ring.userId);
				CustomRingFriendItem ringFriendItem = new CustomRingFriendItem(contactItem, ring.ringName, ring.ringPath);
				customRingFriends.add(ringFriendItem);

				mCustomRingFriendsPhone.add(contactItem.getNormalizedNumber());
			}

			return customRingFriends;
		}

		@Override
		protected void onPostExecute(ArrayList<CustomRingFriendItem> lists) {
			// Observable drops notifyObservers unless setChanged was called first, so both tasks
			// call it before every notification.
			setChanged();
			NotifyData notifyData = new NotifyData(NotifyData.FRIENDS_DATA_INIT, lists);
			notifyObservers(notifyData);

			// The network step starts only here, after the phone set is complete, so contains()
			// sees every local number.
			new GetRemoteInviteFriendsTask().execute();
		}
	}

	private class GetRemoteInviteFriendsTask extends AsyncTask<Void, Void, ArrayList<CustomRingFriendItem>> {

		@Override
		protected ArrayList<CustomRingFriendItem> doInBackground(Void... params) {
			ArrayList<CustomRingFriendItem> customRingFriendItems = new ArrayList<CustomRingFriendItem>();

			//get invite friends from cloud
			InviteFriendItem[] inviteFriends = NetEngine.getInst().pushTalkInviteSearch();
			boolean isChanged = false;
			for (InviteFriendItem invteFriend : inviteFriends) {
				// isChanged turns true for any unseen number, even if the contact lookup then
				// rejects it, so the insert can run with an empty list.
				if (!mCustomRingFriendsPhone.contains(invteFriend.getNormalizedPhone())) {
					isChanged = true;
					ContactItem contactItem = ContactManager.getInst().getFriendByNormalized(invteFriend.getNormalizedPhone());
					// A contact id of 0 counts as no saved contact, and that invitee is skipped.
					if (contactItem.getId() != 0) {
						CustomRingFriendItem customRingFriendItem = new CustomRingFriendItem(contactItem);
						customRingFriendItems.add(customRingFriendItem);
					}
				}
			}

			//insert new custom ring friend list to local
			if (isChanged) {
				CustomRingUtil.insertCustomRingToDB(customRingFriendItems);
			}

			return customRingFriendItems;
		}

		@Override
		protected void onPostExecute(ArrayList<CustomRingFriendItem> lists) {
			setChanged();
			NotifyData notifyData = new NotifyData(NotifyData.FRIENDS_DATA_CHANGED, lists);
			notifyObservers(notifyData);
		}
	}

	/**
	 * The payload sent to observers. The status tells them whether the items are the local batch
	 * or the network batch.
	 */
	public class NotifyData {
		public static final int FRIENDS_DATA_INIT = 0;
		public static final int FRIENDS_DATA_CHANGED = 1;

		public int mStatus;
		public ArrayList<CustomRingFriendItem> mItems;

		public NotifyData(int status, ArrayList<CustomRingFriendItem> items) {
			mStatus = status;
			mItems = items;
		}

		public int getStatus() {
			return mStatus;
		}

		public ArrayList<CustomRingFriendItem> getItems() {
			return mItems;
		}
	}
}
