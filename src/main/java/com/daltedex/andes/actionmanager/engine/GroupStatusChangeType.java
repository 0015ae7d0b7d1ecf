package com.daltedex.andes.actionmanager.engine;

/**
 * Kinds of group status change passed to UI
 */

public enum GroupStatusChangeType {
    MEMBER_JOIN,
    MEMBER_LEAVE,
    NAME_CHANGED,
    ENABLE_SILENT,
    DISABLE_SILENT,
    GROUP_MEMBER_ONLINE_STATE,
    GROUP_OTHER_MEMBER_STATE,
}
