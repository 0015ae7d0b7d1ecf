/* Stand-in for the pjsua2 fork class AccountNatConfig: NAT settings of an account. */
package org.pjsip.pjsua2;

/**
 * Only stores each NAT setting; no STUN lookup happens here.
 */
public class AccountNatConfig {
    pjsua_stun_use mSipStunUse;
    pjsua_stun_use mMediaStunUse;
    int mContactRewriteUse;
    String mSipOutboundInstanceId;
    int mSipOutboundUse;

    public void setSipStunUse(pjsua_stun_use v) {
        mSipStunUse = v;
    }

    public void setMediaStunUse(pjsua_stun_use v) {
        mMediaStunUse = v;
    }

    public void setContactRewriteUse(int v) {
        mContactRewriteUse = v;
    }

    public void setSipOutboundInstanceId(String v) {
        mSipOutboundInstanceId = v;
    }

    public void setSipOutboundUse(int v) {
        mSipOutboundUse = v;
    }
}
