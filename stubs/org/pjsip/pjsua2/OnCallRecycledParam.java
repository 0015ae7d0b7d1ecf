/* Stand-in for the pjsua2 fork class OnCallRecycledParam: parameter of Call.onCallRecycled. */
package org.pjsip.pjsua2;

public class OnCallRecycledParam {
}
