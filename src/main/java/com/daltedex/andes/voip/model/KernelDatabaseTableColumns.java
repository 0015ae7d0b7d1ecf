/*
 * Column names of the kernel group-info table; extending BaseColumns adds the standard _ID and
 * _COUNT names.
 */
package com.daltedex.andes.voip.model;

import android.provider.BaseColumns;

public class KernelDatabaseTableColumns {
    public interface ColumnsKernelGroupInfo extends BaseColumns {
        String GROUP_IDENTIFIER = "group_identifier";
        String GROUP_NAME = "group_name";
        String GROUP_ATTRIBUTE = "group_attribute";
        String USER_LIST = "user_list";
    }
}
