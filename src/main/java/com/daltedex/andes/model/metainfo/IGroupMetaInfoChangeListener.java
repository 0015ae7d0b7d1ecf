/*
 * Callback that signals a change to group metadata.
 */
package com.daltedex.andes.model.metainfo;

public interface IGroupMetaInfoChangeListener {
    public void onGroupMetaInfoChange();
}
