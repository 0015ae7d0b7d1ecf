/*
 * Asks the server for the host's own room (MY query) and stores its id and name in preferences.
 * BiBiLiveManager reads these values to prune the host's room from its list and to name it.
 */
package com.daltedex.andes.bibilive.control;

import com.daltedex.andes.bibilive.model.BiBiLiveItem;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefUtil;

import java.util.ArrayList;

public class BiBiLiveUtils {
    private static final String TAG = "BiBiLiveUtils";

    /*synchronize live info(live room id, live room name) from the server*/
    public static void syncHostLiveInfoFromHttpServer(){
        // A new executor is made on each call, so its duplicate guard never blocks a later sync.
        BiBiLiveHttpCommandExecutor executor = new BiBiLiveHttpCommandExecutor();
        BiBiLiveHttpCommandExecutor.IHttpCallback callback = new BiBiLiveHttpCommandExecutor.IHttpCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onHttpResponse(String liveRoomId, int resultCode, Object resultObject) {
                if(resultCode != 2000){
                    TLog.w(TAG, "syncHostLiveInfoFromHttpServer: resultCode=[%d]",resultCode);
                }else {
                    ArrayList<BiBiLiveItem> resultList = (ArrayList<BiBiLiveItem>) resultObject;
                    // Only a result of exactly one room is stored. An empty list, which a failed
                    // request also yields, leaves the previous values in place.
                    if (resultList != null && resultList.size() == 1) {
                        BiBiLiveItem liveItem = resultList.get(0);
                        TLog.d(TAG,"syncHostLiveInfoFromHttpServer: roomId=[%s], liveName=[%s]", liveItem.roomId,liveItem.liveName);
                        PrefUtil.setKey("existing_live_room_id", liveItem.roomId);
                        PrefUtil.setKey("existing_live_room_name", liveItem.liveName);
                    }
                }
            }
        };
        executor.queryBiBiLiveList(BiBiLiveHttpCommandExecutor.QUERY_TYPE_MY, 0,0,callback);
    }
}
