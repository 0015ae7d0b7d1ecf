/*
 * Listener pair for the start and the outcome of one profile upload task.
 */
package com.daltedex.andes.actionmanager.personalinfo;

public interface IPersonalInfoUploadCallback {
    void onUploadPersonalInfoStart(int taskType);

    void onUploadPersonalInfoFinished(int taskType, int resultCode, String uploadContent);
}
