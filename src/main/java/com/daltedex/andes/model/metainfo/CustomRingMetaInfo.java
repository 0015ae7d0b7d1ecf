/*
 * Model holding four string fields that link a user and a normalized phone number to a ring name
 * and path; all start as null.
 */
package com.daltedex.andes.model.metainfo;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class CustomRingMetaInfo extends BaseModel {

    public String userId;

    public String normalizedPhone;

    public String ringName;

    public String ringPath;

    @Override
    public String toString() {
        return "CustomRingMetaInfo:{" +
                ",userId:" + userId +
                ",normalizedPhone:" + normalizedPhone +
                ",ringName:" + ringName +
                ",ringPath:" + ringPath +
                "}";
    }
}
