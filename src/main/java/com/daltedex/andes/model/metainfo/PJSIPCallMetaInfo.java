/*
 * Holds one call's peerId, localTag, remoteTag and callId as a DBFlow model row.
 */
package com.daltedex.andes.model.metainfo;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class PJSIPCallMetaInfo extends BaseModel {

    // Primary key of the table
    public String peerId;

    public String localTag;

    public String remoteTag;

    public String callId;

}
