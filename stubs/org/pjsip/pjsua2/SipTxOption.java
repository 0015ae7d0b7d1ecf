/* Stand-in for the pjsua2 fork class SipTxOption: extra data of an outgoing request (target, body, headers); kept in the pjsua2JNI heap like the other structs, since wrappers hand it out by pointer. */
package org.pjsip.pjsua2;

public class SipTxOption {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected SipTxOption(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    SipTxOption() {
        this(pjsua2JNI.newStruct(), true);
    }

    @SuppressWarnings("deprecation")
    protected void finalize() {
        if (swigCMemOwn) {
            swigCMemOwn = false;
            pjsua2JNI.free(swigCPtr);
        }
    }

    protected static long getCPtr(SipTxOption obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    public void setTargetUri(String value) {
        pjsua2JNI.put(swigCPtr, "targetUri", value);
    }

    public void setContentType(String value) {
        pjsua2JNI.put(swigCPtr, "contentType", value);
    }

    public void setMsgBody(String value) {
        pjsua2JNI.put(swigCPtr, "msgBody", value);
    }

    public SipHeaderVector getHeaders() {
        SipHeaderVector headers = (SipHeaderVector) pjsua2JNI.get(swigCPtr, "headers");
        if (headers == null) {
            headers = new SipHeaderVector();
            pjsua2JNI.put(swigCPtr, "headers", headers);
        }
        return headers;
    }

    String field(String name) {
        return (String) pjsua2JNI.get(swigCPtr, name);
    }
}
