/*
 * Runs one server lookup of user details off the main thread and hands the first result, or null,
 * to an optional listener on the main thread. The query type and content given to the constructor
 * go straight to NetEngine.searchUserInfoDetail; the Integer arguments passed to execute are
 * ignored.
 */
package com.daltedex.andes.actionmanager.contact;

import android.os.AsyncTask;

import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.tools.debug.TLog;

public class QueryUserInfoDetailTask extends AsyncTask<Integer, Integer, UserInfo> {

    public interface IQueryUserInfoDetailTaskListener{
        void onUserInfoDetailUpdated(UserInfo userInfo);
    }

    /**
     * These values are passed as the type argument of searchUserInfoDetail.
     */
    public static final String QUERY_TYPE_USER_ID = "user_id";
    public static final String QUERY_TYPE_PHONE_NUMBER = "phone";

    private final String mQueryContent;
    private final String mQueryType;
    private final IQueryUserInfoDetailTaskListener mTaskListener;
    private static final String TAG = "QueryUserInfoDetailTask";

    public QueryUserInfoDetailTask(String queryType, String queryContent,
                                   IQueryUserInfoDetailTaskListener taskListener){
        mQueryContent = queryContent;
        mQueryType = queryType;
        mTaskListener = taskListener;
    }

    @Override
    protected UserInfo doInBackground(Integer... params) {
        TLog.d(TAG, "searchUserInfoDetail: content:[%s], type:[%s]", mQueryContent, mQueryType);
        UserInfo result[] = NetEngine.getInst().searchUserInfoDetail(mQueryContent, mQueryType);
        // A null array gives null; otherwise only the first entry is returned.
        return result != null ? result[0] : null;
    }

    @Override
    protected void onPostExecute(UserInfo userInfo) {
        super.onPostExecute(userInfo);
        // The listener also receives null when nothing was found, so it must handle a null
        // UserInfo.
        if (mTaskListener != null){
            mTaskListener.onUserInfoDetailUpdated(userInfo);
        }
    }
}
