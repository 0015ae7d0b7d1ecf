package com.daltedex.andes.net;

import java.io.Serializable;

// the serving cell of a call log entry, as NetEngine.getLocationInfo takes it
public class CellInfoData implements Serializable {
    private static final long serialVersionUID = 1L;
    public long cid;
    public long lac;
    public long bsic;
}
