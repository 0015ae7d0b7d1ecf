/* Stand-in for the pjsua2 fork class TransportConfig: SIP transport configuration. */
package org.pjsip.pjsua2;

public class TransportConfig {
    public void delete() {
    }
}
