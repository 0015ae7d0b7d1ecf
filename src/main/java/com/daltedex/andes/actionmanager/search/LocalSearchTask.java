/*
 * Runs one local contact and group search as a chain of queued steps, then hands a time-sorted
 * result list to a listener. The constructor queues three user searches (by the engine, by a
 * Chinese run, by a digit run), then two group searches, then a call-log pass and finally the
 * sort. The steps share two pieces of state: mSearchResultMap, which holds one display item per
 * key, and mCallLogIdList, which holds the ids found so far. Later steps read ids that earlier
 * steps added, so they rely on running in the order they were queued. onCompleted delivers
 * whatever mSearchResult the sort step built.
 */
package com.daltedex.andes.actionmanager.search;

import android.content.Context;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.model.TEngine;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo_Table;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.model.metainfo.GroupMetaInfo_Table;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo_Table;
import com.daltedex.andes.model.metainfo.UserType;
import com.daltedex.andes.model.provider.ISearchResult;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.thread.TTask;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.SearchUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LocalSearchTask extends TTask {
    private static final String TAG = "LocalSearchTask";
    /**
     * May be null; onCompleted then skips the callback.
     */
    private final QueryCompleteListener mQueryInfoCompleteListener;
    private final String mQuery;

    /**
     * Ids of matched users and groups, kept without duplicates. Group steps read it to find groups
     * of matched users and to skip groups already found. The call-log pass reads it to look up
     * last talk times.
     */
    private ArrayList<String> mCallLogIdList;

    /**
     * Users are keyed by contact phone number and groups by group id, so a user matched by more
     * than one step keeps only the item put last.
     */
    HashMap<String, SearchResultDisplayInfo> mSearchResultMap;

    private ArrayList<SearchResultDisplayInfo> mSearchResult;

    /**
     * There are three kinds of search tasks:
     * 1.Engine search: user id.
     * 2.Search in UserInfo: chinese name, phone
     * 3.Search in GroupInfo: group name
     */
    public LocalSearchTask(int what, String query, QueryCompleteListener listener) {
        // Nothing is searched here: the constructor only queues runnables. query must be non-null
        // because setupLocalSearch lowercases it.
        super(what, false);
        mQuery = query;
        mQueryInfoCompleteListener = listener;
        mCallLogIdList = new ArrayList<>();
        mSearchResultMap = new HashMap<>();
        setupLocalSearch(query);
        setupSort();
    }

    @Override
    public void onExecute() {
        super.onExecute();
    }

    private void setupLocalSearch(final String query) {
        // Only the engine step gets the lowercased query; the Chinese, digit and group steps get
        // the query as typed.
        final String lowercaseQuery=query.toLowerCase(Locale.US);
        addRunnableToExecute(new Runnable() {
            @Override
            public void run() {
                if(SearchUtil.needEngineSearch(lowercaseQuery)) {
                    searchUserIdByOrlando(lowercaseQuery);
                }
            }
        });

        addRunnableToExecute(new Runnable() {
            @Override
            public void run() {
                if (SearchUtil.isQueryContainsChinese(query)) {
                    searchUserIdByChineseInput(getChineseSubQuery(query));
                }
            }
        });

        addRunnableToExecute(new Runnable() {
            @Override
            public void run() {
                if (SearchUtil.isQueryContainDigit(query)) {
                    searchUserIdByDigitalInput(getDigitSubQuery(query));
                }
            }
        });

        addRunnableToExecute(new Runnable() {
            @Override
            public void run() {
                // Receives the live mCallLogIdList, which the three user steps fill first.
                searchGroupInfoByUserId(mCallLogIdList);
            }
        });

        addRunnableToExecute(new Runnable() {
            @Override
            public void run() {
                // Queued after the member-based group step so it can skip groups that step already
                // added.
                searchGroupInfoByNameFragment(query);
            }
        });

        addRunnableToExecute(new Runnable() {
            @Override
            public void run() {
                // Runs after both group steps, so group ids are in the list too.
                supplementarySearchFromCallLogById(mCallLogIdList);
            }
        });
    }

    private void setupSort() {
        addRunnableToExecute(new Runnable() {
            @Override
            public void run() {
                // Built from the map values after every search step, so each key yields one entry
                // in the list.
                mSearchResult = new ArrayList<>(mSearchResultMap.values());
                Collections.sort(mSearchResult, new SearchResultComparator());
            }
        });
    }


    private void addCallLogIdToList(String id) {
        if (!mCallLogIdList.contains(id)) {
            mCallLogIdList.add(id);
        }
    }

    private void addSearchResultToMap(String key, SearchResultDisplayInfo searchResult) {
        mSearchResultMap.put(key, searchResult);
    }

    /**
     * Search contact by the search engine
     */
    private void searchUserIdByOrlando(final String query) {
        TLog.d(TAG, "searchUserIdByOrlando: query = " + query);
        // Each result's main text is kept when the query has a letter or when that text contains
        // the query, and only if it is non-empty. Kept texts are then matched against contact
        // names in the database.
        ArrayList<ISearchResult> results = TEngine.getInst().query(query, true, false);

        boolean hasLetterInput = SearchUtil.hasLetterInput(query);
        ArrayList<String> userNameList = new ArrayList<>();
        HashMap<String, SearchResultDisplayInfo> nameToUserMap = new HashMap<>();
        for (ISearchResult result : results) {
            if (isCancelled()) {
                break;
            }
            if ((hasLetterInput || result.getMain().contains(query)) && !TextUtils.isEmpty(result.getMain())) {
                SearchResultDisplayInfo item = new SearchResultDisplayInfo(result.getMain(), null, result.getMain(), SearchResultDisplayInfo.HINT_MASK_MAIN);
                item.setHintInfo(result.getHitInfo());
                userNameList.add(result.getMain());
                // When two results share the same main text, the later one's hint info replaces
                // the earlier one's.
                nameToUserMap.put(result.getMain(), item);
            }
        }
        if (userNameList.isEmpty()) {
            TLog.d(TAG, "searchUserIdByOrlando: nameList is empty");
        } else {
            List<UserMetaInfo> userList = SQLite.select().from(UserMetaInfo.class).
                    where(UserMetaInfo_Table.contactName.in(userNameList))
                    .and(UserMetaInfo_Table.userType.isNot(UserType.USER_TYPE_HOST_USER))
                    .queryList();
            if (userList != null) {
                for (UserMetaInfo userInfo : userList) {
                    if (isCancelled()) {
                        return;
                    }
                    String name = userInfo.contactName;
                    String phone = userInfo.contactPhoneNumber;
                    String id = userInfo.userId;
                    String number = PhoneNumberUtil.getAndroidStylePhoneNumber(PhoneNumberUtil.getCleanedNormalized(phone));
                    // The lookup succeeds only because the query selected rows whose contactName
                    // is in userNameList, which holds exactly this map's keys.
                    SearchResultDisplayInfo item = nameToUserMap.get(name);
                    SearchResultDisplayInfo displayInfo = new SearchResultDisplayInfo(name, number, id, phone, item.getHintType());
                    displayInfo.setItemKey(id);
                    displayInfo.setHintInfo(item.getHintInfo());
                    addSearchResultToMap(phone, displayInfo);
                    addCallLogIdToList(id);
                }
            }
        }
    }

    /**
     * Search contact by the phone number
     */
    private void searchUserIdByDigitalInput(String digitInput) {
        TLog.d(TAG, "searchUserIdByDigitalInput: digitalInput = " + digitInput);
        List<UserMetaInfo> matchedList = SQLite.select().from(UserMetaInfo.class)
                .where(UserMetaInfo_Table.contactPhoneNumber.like(String.format("+86%%%s%%", digitInput)))
                .and(UserMetaInfo_Table.userType.isNot(UserType.USER_TYPE_HOST_USER))
                .queryList();
        if (matchedList != null) {
            for (UserMetaInfo matchedItem : matchedList) {
                if (isCancelled()) {
                    return;
                }
                String name = matchedItem.getDisplayName();
                String phone = matchedItem.contactPhoneNumber;
                String id = matchedItem.userId;
                String number = PhoneNumberUtil.getAndroidStylePhoneNumber(PhoneNumberUtil.getCleanedNormalized(phone));
                // Name matches are marked MAIN and phone matches ALT, so the hint points at the
                // field that matched.
                SearchResultDisplayInfo item = new SearchResultDisplayInfo(name, number, id, phone, SearchResultDisplayInfo.HINT_MASK_ALT);
                item.calculateHintInfo(digitInput);
                addSearchResultToMap(phone, item);
                addCallLogIdToList(id);
            }
        }
    }

    private void searchUserIdByChineseInput(String chineseInput) {
        TLog.d(TAG, "searchUserIdByChineseInput: chineseInput = " + chineseInput);
        List<UserMetaInfo> matchedList = SQLite.select().from(UserMetaInfo.class)
                .where(UserMetaInfo_Table.contactName.like(String.format("%%%s%%", chineseInput)))
                .and(UserMetaInfo_Table.userType.isNot(UserType.USER_TYPE_HOST_USER))
                .queryList();
        if (matchedList != null) {
            for (UserMetaInfo matchedItem : matchedList) {
                if (isCancelled()) {
                    return;
                }
                String name = matchedItem.contactName;
                String phone = matchedItem.contactPhoneNumber;
                String id = matchedItem.userId;
                String number = PhoneNumberUtil.getAndroidStylePhoneNumber(PhoneNumberUtil.getCleanedNormalized(phone));
                SearchResultDisplayInfo item = new SearchResultDisplayInfo(name, number, id, phone, SearchResultDisplayInfo.HINT_MASK_MAIN);
                item.calculateHintInfo(chineseInput);
                addSearchResultToMap(phone, item);
                addCallLogIdToList(id);
            }
        }
    }

    /**
     * Supplementary info for search items.
     */
    private void supplementarySearchFromCallLogById(ArrayList<String> callLogIds) {
        if (!callLogIds.isEmpty()) {
            List<CallLogMetaInfo> callLogResultList = SQLite.select().from(CallLogMetaInfo.class).
                    where(CallLogMetaInfo_Table.peerId.in(callLogIds)).
                    queryList();
            if (callLogResultList != null) {
                for (CallLogMetaInfo callLogResultItem : callLogResultList) {
                    if (isCancelled()) {
                        return;
                    }
                    long lastTimestamp = callLogResultItem.lastTalkTimestamp;
                    String peerId = callLogResultItem.peerId;
                    int peerType = callLogResultItem.peerType;
                    // Group entries are keyed by group id, so the peer id is the key unless the
                    // peer is a single user. Users are keyed by phone, so a single user's key is
                    // swapped for their contact number.
                    String peerKey = peerId;
                    if (peerType == PeerInfo.PEER_TYPE_SINGLE) {
                        UserMetaInfo result = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(peerId);
                        peerKey = result.contactPhoneNumber;
                    }
                    if (mSearchResultMap.keySet().contains(peerKey)) {
                        SearchResultDisplayInfo item = mSearchResultMap.get(peerKey);
                        // Only items already in the map get a time; call-log rows with no match
                        // are ignored.
                        item.setLastUpdateTime(lastTimestamp);
                        addSearchResultToMap(peerKey, item);
                    }
                }

            }
        }
    }

    private void searchGroupInfoByUserId(ArrayList<String> callLogIds) {
        if (!callLogIds.isEmpty()) {
            // A copy is iterated because addCallLogIdToList appends to the same list inside the
            // loop. Iterating the original while adding would throw
            // ConcurrentModificationException.
            ArrayList<String> userIds = new ArrayList<>(callLogIds);
            Context context = TPApplication.getAppContext();
            // Caches display names per group id across all user ids, so a group shared by several
            // matched users is resolved once.
            HashMap<String, String> gidNameMap = new HashMap<>();
            for (String userId : userIds) {
                if (isCancelled()) {
                    return;
                }
                List<GroupMetaInfo> groupInfoList = SQLite.select().from(GroupMetaInfo.class)
                        .where(GroupMetaInfo_Table.groupUserIdList.like(String.format("%%%s%%", userId)))
                        .queryList();
                for (GroupMetaInfo groupItem : groupInfoList) {
                    if (isCancelled()) {
                        return;
                    }
                    String groupId = groupItem.groupId;
                    String groupName = gidNameMap.get(groupId);
                    if (groupName == null) {
                        groupName = GroupMetaInfoManager.getInst().getGroupDisplayName(groupId);
                        gidNameMap.put(groupId, groupName);
                    }
                    // A group whose id equals the user id is skipped.
                    if (groupId != null && !groupId.equals(userId)) {
                        String averageGroupName = gidNameMap.get(groupId);
                        if (averageGroupName == null) {
                            averageGroupName = GroupMetaInfoManager.getInst().getGroupDisplayName(groupId);
                            gidNameMap.put(groupId, averageGroupName);
                        }
                        // The group's own name wins when set; otherwise the display name of its
                        // members is used.
                        String title = TextUtils.isEmpty(groupName) ? averageGroupName : groupName;
                        String prefix = context.getResources().getString(R.string.search_alt_title_hint_prefix);
                        String altTitleTemp = getMatchedNames(averageGroupName, mQuery);
                        // For example, members "Amy,Bob,Abe" and query "a" give the alt title
                        // prefix + "Amy, Abe"; no match leaves it null.
                        String altTitle = TextUtils.isEmpty(altTitleTemp) ? null : prefix + altTitleTemp;
                        int hintType;
                        // The member-name match is preferred over the title match. A group that
                        // matches neither is dropped.
                        if (matches(altTitle, mQuery)) {
                            hintType = SearchResultDisplayInfo.HINT_MASK_ALT;
                        } else if (matches(title, mQuery)) {
                            hintType = SearchResultDisplayInfo.HINT_MASK_MAIN;
                        } else {
                            continue;
                        }
                        SearchResultDisplayInfo item = new SearchResultDisplayInfo(title, altTitle, groupId, hintType);
                        item.calculateHintInfo(mQuery);
                        addSearchResultToMap(groupId, item);
                        addCallLogIdToList(groupId);
                    }
                }
            }
        }
    }

    private void searchGroupInfoByNameFragment(String query) {
        Context context = TPApplication.getAppContext();
        List<GroupMetaInfo> groupMetaInfoList = SQLite.select().from(GroupMetaInfo.class)
                .where(GroupMetaInfo_Table.groupName.like(String.format("%%%s%%", query)))
                .queryList();
        for (GroupMetaInfo groupItem : groupMetaInfoList) {
            if (isCancelled()) {
                return;
            }
            String groupName = groupItem.getDisplayName();
            String groupId = groupItem.groupId;
            // Groups already added through a matched member are skipped, so each group gets one
            // entry.
            if (!mCallLogIdList.contains(groupId)) {
                String averageGroupName = GroupMetaInfoManager.getInst().getGroupDisplayName(groupId);
                String title = TextUtils.isEmpty(groupName) ? averageGroupName : groupName;
                String prefix = context.getResources().getString(R.string.search_alt_title_hint_prefix);
                String altTitleTemp = getMatchedNames(averageGroupName, mQuery);
                String altTitle = TextUtils.isEmpty(altTitleTemp) ? null : prefix + altTitleTemp;
                int hintType;
                if (matches(altTitle, query)) {
                    hintType = SearchResultDisplayInfo.HINT_MASK_ALT;
                } else if (matches(title, query)) {
                    hintType = SearchResultDisplayInfo.HINT_MASK_MAIN;
                } else {
                    continue;
                }
                SearchResultDisplayInfo item = new SearchResultDisplayInfo(title, altTitle, groupId, hintType);
                item.calculateHintInfo(query);
                addSearchResultToMap(groupId, item);
                addCallLogIdToList(groupId);

            }
        }
    }

    /**
     * Splits on "," and joins the matches with ", ". title must be non-null, and an empty result
     * means no member name matched.
     */
    private String getMatchedNames(String title, String query) {
        String[] nameStrings = title.split(",");
        ArrayList<String> matchedList = new ArrayList<>();
        for (String item : nameStrings) {
            if (matches(item, query)) {
                matchedList.add(item);
            }
        }
        return TextUtils.join(", ", matchedList);
    }

    /** Case-blind, as the user search compares names. */
    private static boolean matches(String text, String query) {
        // Empty or null text never matches; query must be non-null.
        return !TextUtils.isEmpty(text) && text.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US));
    }

    /**
     * Returns only the first unbroken run of Chinese characters, stopping at the first non-Chinese
     * character after it; with no Chinese characters it returns "".
     */
    private String getChineseSubQuery(String query) {
        String chineseSubQuery = "";
        boolean findChinese = false;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (SearchUtil.isChineseChar(c)) {
                findChinese = true;
                chineseSubQuery += query.charAt(i);
            } else {
                if (findChinese) {
                    break;
                }
            }
        }
        return chineseSubQuery;
    }

    /**
     * Same rule for digits: "ab12cd34" gives "12", and a query with no digit gives "".
     */
    private String getDigitSubQuery(String query) {
        String digitSubQuery = "";
        boolean findDigit = false;
        for (int i = 0; i < query.length(); i++) {
            if (Character.isDigit(query.charAt(i))) {
                findDigit = true;
                digitSubQuery += query.charAt(i);
            } else {
                if (findDigit) {
                    break;
                }
            }
        }
        return digitSubQuery;
    }

    @Override
    protected void onCompleted() {
        super.onCompleted();
        if (mQueryInfoCompleteListener != null) {
            // mSearchResult is the list built by the sort step.
            mQueryInfoCompleteListener.onQueryComplete(mSearchResult);
        }
    }

    public interface QueryCompleteListener {
        void onQueryComplete(ArrayList<SearchResultDisplayInfo> searchResult);
    }

    /**
     * Orders items by last update time, newest first.
     */
    private class SearchResultComparator implements Comparator<SearchResultDisplayInfo> {
        @Override
        public int compare(SearchResultDisplayInfo lhs, SearchResultDisplayInfo rhs) {
            // Newest first
            return Long.compare(rhs.getLastUpdateTime(), lhs.getLastUpdateTime());
        }
    }
}
