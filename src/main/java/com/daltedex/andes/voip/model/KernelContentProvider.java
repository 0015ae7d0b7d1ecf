/*
 * Content provider for kernel data that tells its base class which table backs each query type;
 * only the kernel group-info type is mapped.
 */
package com.daltedex.andes.voip.model;

import android.net.Uri;

import com.daltedex.andes.model.migration.TPDatabaseTables;
import com.daltedex.andes.model.provider.AbsContentProvider;

public class KernelContentProvider extends AbsContentProvider {

    private static final String TAG = KernelContentProvider.class.getSimpleName();

    // query type
    public static final int QUERY_TYPE_KERNEL_GROUP_INFO = 0;

    // assist fields
    public static final String AUTHORITY = "com.daltedex.andes.voip.model.KernelContentProvider";
    public static final String SCHEME = "content";
    public static final Uri BASE_CONTENT_URI = Uri.parse(SCHEME + "://" + AUTHORITY);

    /**
     * Any query type other than QUERY_TYPE_KERNEL_GROUP_INFO yields null.
     */
    @Override
    public String getTableName(int queryType) {
        String ret = null;
        switch (queryType) {
            case QUERY_TYPE_KERNEL_GROUP_INFO:
                ret = TPDatabaseTables.UserSensitiveTables.KERNEL_GROUP_INFO.getTableName();
                break;
            default:
                break;
        }
        return ret;
    }

}
