/*
 * Process-wide singleton that caches the last fetched live-room list and answers creator and name
 * lookups from it. It also relays live data for a room: positive audience and upvote counts go to
 * that room's VideoLiveSession, and comments go to every registered ILiveCommentChangeListener. A
 * sent comment is echoed to the listeners as a one-item list before BiBiLiveEngine sends it. The
 * host's own room, whose id is kept in the preference existing_live_room_id, is removed from the
 * cached list, and queryLiveName reads its name from preferences instead.
 */
package com.daltedex.andes.bibilive.control;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.bibilive.model.BiBiCommentItem;
import com.daltedex.andes.bibilive.model.BiBiLiveItem;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.video.engine.VideoLiveSession;

import java.util.ArrayList;

public class BiBiLiveManager {
    private static final String TAG = "BiBiLiveManager";
    private static BiBiLiveManager sInstance;

    /**
     * This executor is private to the manager, so its list-query guard is separate from the
     * executor BiBiLiveUtils creates.
     */
    private BiBiLiveHttpCommandExecutor mHttpCommandExecutor;
    private ArrayList<BiBiLiveItem> mBiBiLiveItemList;
    private ArrayList<ILiveCommentChangeListener> mLiveCommentChangeListeners;
    /**
     * Masked form of the stored account number, computed once at construction; sendLiveComment
     * uses it as the nickname when none is set.
     */
    private String mMarkedPhoneNumber;

    public static synchronized BiBiLiveManager getInst() {
        if (sInstance == null) {
            sInstance = new BiBiLiveManager();
        }
        return sInstance;
    }

    private BiBiLiveManager() {
        mHttpCommandExecutor = new BiBiLiveHttpCommandExecutor();
        mBiBiLiveItemList = new ArrayList<>();
        mLiveCommentChangeListeners = new ArrayList<>();
        String normalizedNumber = PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");
        String cleanNumber = PhoneNumberUtil.getCleanedNormalized(normalizedNumber);
        mMarkedPhoneNumber = PhoneNumberUtil.getMaskedPhoneNumber(cleanNumber);
    }

    /**
     * Null and duplicate listeners are ignored, so each listener is notified once per event.
     */
    public void registerCommentChangeListener(ILiveCommentChangeListener listener){
        if(listener != null && !mLiveCommentChangeListeners.contains(listener)){
            mLiveCommentChangeListeners.add(listener);
        }
    }

    public void unregisterCommentChangeListener(ILiveCommentChangeListener listener){
        if(listener != null && mLiveCommentChangeListeners.contains(listener)){
            mLiveCommentChangeListeners.remove(listener);
        }
    }

    public void queryBiBiLiveList(String queryType, final IBiBiLiveListUpdateListener updateListener, boolean forceUpdate) {
        // This serves the cache without a network request only when all three hold: not forced, a
        // listener is present and the cache is non-empty. For example, with forceUpdate false and
        // 3 cached items, the listener gets that same list object at once. A null listener always
        // triggers a fetch, which only refreshes the cache.
        if (!forceUpdate && updateListener != null && !mBiBiLiveItemList.isEmpty()) {
            updateListener.onBiBiLiveListUpdated(mBiBiLiveItemList);
        } else {
            BiBiLiveHttpCommandExecutor.IHttpCallback callback = new BiBiLiveHttpCommandExecutor.IHttpCallback() {
                @SuppressWarnings("unchecked")
                @Override
                public void onHttpResponse(String liveRoomId, int resultCode, Object resultObject) {
                    // Any code other than 2000 is dropped, and the listener is not called.
                    if (resultCode == 2000) {
                        ArrayList<BiBiLiveItem> resultList = (ArrayList<BiBiLiveItem>) resultObject;
                        if (resultList != null) {
                            TLog.d(TAG, "onBiBiLiveListUpdated: resultObject = " + resultObject.toString());
                            mBiBiLiveItemList = pruneExistingLive(resultList);
                        }
                        if (resultObject != null && updateListener != null) {
                            updateListener.onBiBiLiveListUpdated(mBiBiLiveItemList);
                        }
                    }
                }
            };
            // Both coordinates are 0. If a list query is already running in this executor, the
            // request is dropped and updateListener is never called.
            mHttpCommandExecutor.queryBiBiLiveList(queryType, 0, 0, callback);
        }
    }

    /**
     * Mutates and returns the list passed in, removing at most the first room that matches the
     * stored host room id. The break stops iteration right after remove(), before the for-each
     * loop touches the changed list again. An empty stored id leaves the list untouched.
     */
    private ArrayList<BiBiLiveItem> pruneExistingLive(ArrayList<BiBiLiveItem> bibiLiveItemList){
        String exitingLiveId = PrefUtil.getKeyString("existing_live_room_id","");
        if(!TextUtils.isEmpty(exitingLiveId)){
            for(BiBiLiveItem liveItem : bibiLiveItemList){
                if(TextUtils.equals(liveItem.roomId, exitingLiveId)){
                    bibiLiveItemList.remove(liveItem);
                    break;
                }
            }
        }
        return bibiLiveItemList;
    }

    public void onLiveDataChange(String liveId, ArrayList<BiBiCommentItem> commentItems, int currentAudienceCount,
                                 int currentRateCount, boolean isInitComment){
        TLog.d(TAG,"onLiveDataChange: audienceCount=[%d], rateCount=[%d]",currentAudienceCount, currentRateCount);
        VideoLiveSession liveSession = BiBiLiveEngine.getInstance().getLiveSession(liveId);

        // Counts are forwarded only when positive, so a 0 leaves the session's previous value in
        // place.
        if(currentAudienceCount > 0){
            liveSession.onVideoAudienceCountChanged(currentAudienceCount);
        }

        if(currentRateCount > 0) {
            liveSession.onVideoUpvoteCountChanged(currentRateCount);
        }

        // Comments are forwarded whatever the counts are, with isInitComment passed through
        // unchanged.
        for(ILiveCommentChangeListener listener : mLiveCommentChangeListeners){
            listener.onLiveCommentChanged(commentItems, isInitComment);
        }
    }

    public void sendLiveComment(String liveId, String comment){
        VideoLiveSession session = BiBiLiveEngine.getInstance().getLiveSession(liveId);
        // The item carries the host's avatar, nickname or masked phone number, content and host
        // user id. Listeners see it at once with isInitComment false, before the engine sends the
        // text.
        BiBiCommentItem commentItem = new BiBiCommentItem();
        commentItem.avatarUrl = PersonalInfoManager.getInst().getAvatarInfo();
        String nickName = PersonalInfoManager.getInst().getNickname();
        if(TextUtils.isEmpty(nickName)){
            nickName = mMarkedPhoneNumber;
        }
        commentItem.nickName = nickName;
        String safeContent = generateSafeString(comment);
        commentItem.content = safeContent;
        commentItem.userId = ContactManager.getInst().getHostUserId();
        ArrayList<BiBiCommentItem> itemList = new ArrayList<>();
        itemList.add(commentItem);
        for(ILiveCommentChangeListener listener : mLiveCommentChangeListeners){
            listener.onLiveCommentChanged(itemList, false);
        }
        BiBiLiveEngine.getInstance().comment(session, safeContent);
    }

    private String generateSafeString(String content){
        return content;
    }

    /**
     * Returns "" when no cached room matches, which includes the host's own room, since that one
     * is pruned from the cache.
     */
    public String queryLiveCreatorUserId(String roomId){
        String creatorUserId = "";
        if(mBiBiLiveItemList != null){
            for(BiBiLiveItem liveItem : mBiBiLiveItemList){
                if(TextUtils.equals(liveItem.roomId, roomId)){
                    creatorUserId = liveItem.creator;
                    break;
                }
            }
        }
        return creatorUserId;
    }

    public String queryLiveName(String roomId){
        String liveName = "";
        String recordLiveId = PrefUtil.getKeyString("existing_live_room_id","");
        // The host's room is checked against preferences first because it never appears in the
        // cached list. For example, a roomId equal to the stored id returns the stored name; any
        // other id is looked up in the cache, and "" is returned if nothing matches.
        if(TextUtils.equals(roomId, recordLiveId)){
            liveName = PrefUtil.getKeyString("existing_live_room_name","");
        }else if(mBiBiLiveItemList != null){
            for(BiBiLiveItem liveItem : mBiBiLiveItemList){
                if(TextUtils.equals(liveItem.roomId, roomId)){
                    liveName = liveItem.liveName;
                    break;
                }
            }
        }
        return liveName;

    }

    public interface IBiBiLiveListUpdateListener {
        void onBiBiLiveListUpdated(ArrayList<BiBiLiveItem> list);
    }


}
