/*
 * Persistable model pairing a recordType string with an integer valueOfCSeq.
 */
package com.daltedex.andes.model.metainfo;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class PJSIPCSeqRecord extends BaseModel {
  public String recordType;

  public int valueOfCSeq;
}
