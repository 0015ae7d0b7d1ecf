/*
 * Receives comment batches from BiBiLiveManager: incoming ones, and the host's own sent comment,
 * which arrives alone with isInitComment false.
 */
package com.daltedex.andes.bibilive.control;

import com.daltedex.andes.bibilive.model.BiBiCommentItem;

import java.util.ArrayList;

public interface ILiveCommentChangeListener {
    void onLiveCommentChanged(ArrayList<BiBiCommentItem> list, boolean isInitComment);
}
