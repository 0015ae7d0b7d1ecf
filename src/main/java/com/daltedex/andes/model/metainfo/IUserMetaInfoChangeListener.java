/*
 * Callbacks for when a user metadata update starts, changes and finishes.
 */
package com.daltedex.andes.model.metainfo;

public interface IUserMetaInfoChangeListener {
    public void onUserMetaInfoUpdateStarted();

    public void onUserMetaInfoChanged();

    public void onUserMetaInfoUpdateFinished();
}
