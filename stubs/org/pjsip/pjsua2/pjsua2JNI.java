/*
 * Stand-in for the SWIG module class of the app's pjsua2 fork (normally backed by the native
 * library). Each "native struct" is kept in a Java heap keyed by the pointer value handed to the
 * wrapper classes, so every wrapper keeps its fields; nothing else is simulated here.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class pjsua2JNI {
  /**
   * Native memory is replaced by this map from a made-up pointer to a Java object. That object is
   * a field map for a param struct, a TreeMap for a string map, or an Iterator for a key iterator,
   * and wrappers reach their data only through these pointer values.
   */
  private static final Map<Long, Object> sHeap = new HashMap<>();
  /**
   * Pointers start at 0x1000, grow by 8 per allocation and are never handed out twice. As a
   * result, 0, which getCPtr gives for a null wrapper, never names a stored struct, and none of
   * the values is a real address.
   */
  private static long sNextPtr = 0x1000;

  static synchronized long alloc(Object struct) {
    long ptr = sNextPtr;
    sNextPtr += 8;
    sHeap.put(ptr, struct);
    return ptr;
  }

  static synchronized Object at(long ptr) {
    return sHeap.get(ptr);
  }

  /**
   * Deleting a struct also removes each struct embedded in it. Pointers that an embedded field's
   * getter returned earlier then find nothing. Deleting a pointer that is not stored does nothing.
   */
  static synchronized void free(long ptr) {
    Object struct = sHeap.remove(ptr);
    if (struct instanceof Map) {
      for (Object v : ((Map<?, ?>) struct).values()) {
        if (v instanceof Embedded) {
          sHeap.remove(((Embedded) v).ptr);
        }
      }
    }
  }

  /** Pointer of a struct held by value inside another struct. */
  private static final class Embedded {
    final long ptr;

    Embedded(long ptr) {
      this.ptr = ptr;
    }
  }

  /**
   * Arguments come in pairs of field name and initial object. Each object gets its own pointer,
   * wrapped in Embedded so that free of the owner also removes it and the field's getter returns
   * that pointer. For example, newStruct("rdata", map) stores map at 0x1000 and the owner at
   * 0x1008.
   */
  static long newStruct(Object... embedded) {
    Map<String, Object> fields = new HashMap<>();
    for (int i = 0; i < embedded.length; i += 2) {
      fields.put((String) embedded[i], new Embedded(alloc(embedded[i + 1])));
    }
    return alloc(fields);
  }

  @SuppressWarnings("unchecked")
  static synchronized void put(long ptr, String field, Object value) {
    ((Map<String, Object>) sHeap.get(ptr)).put(field, value);
  }

  @SuppressWarnings("unchecked")
  static synchronized Object get(long ptr, String field) {
    Object struct = sHeap.get(ptr);
    return struct == null ? null : ((Map<String, Object>) struct).get(field);
  }

  @SuppressWarnings("unchecked")
  private static synchronized void copyInto(long ptr, String field, long srcPtr) {
    // The copy is shallow: objects held in the source's fields, such as a SipTxOption's
    // SipHeaderVector, end up shared with the destination, whereas assigning a C++ struct copies
    // its vectors. A source pointer with no stored struct leaves the destination empty.
    Map<Object, Object> dst = (Map<Object, Object>) sHeap.get(((Embedded) get(ptr, field)).ptr);
    dst.clear();
    Object src = sHeap.get(srcPtr);
    if (src != null) {
      dst.putAll((Map<Object, Object>) src);
    }
  }

  private static int i(Object v) {
    return v == null ? 0 : (Integer) v;
  }

  private static long l(Object v) {
    return v == null ? 0 : v instanceof Embedded ? ((Embedded) v).ptr : (Long) v;
  }

  private static boolean z(Object v) {
    return v != null && (Boolean) v;
  }

  private static String s(Object v) {
    return (String) v;
  }

  private static byte[] bytes(Object v) {
    return (byte[]) v;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, String> map(long ptr) {
    return (Map<String, String>) at(ptr);
  }

  public static long new_StringMap__SWIG_0() { return alloc(new TreeMap<String, String>()); }
  public static long new_StringMap__SWIG_1(long a0, StringMap a1) { return alloc(new TreeMap<>(map(a0))); }
  public static void delete_StringMap(long a0) { free(a0); }
  public static long StringMap_size(long a0, StringMap a1) { return map(a0).size(); }
  public static boolean StringMap_empty(long a0, StringMap a1) { return map(a0).isEmpty(); }
  public static void StringMap_clear(long a0, StringMap a1) { map(a0).clear(); }
  /**
   * A missing key gives null here, whereas SWIG's std::map wrapper throws an out-of-range "key not
   * found" error from get.
   */
  public static String StringMap_get(long a0, StringMap a1, String a2) { return map(a0).get(a2); }
  public static void StringMap_set(long a0, StringMap a1, String a2, String a3) { map(a0).put(a2, a3); }
  /**
   * Removing a missing key does nothing here, whereas SWIG's std::map wrapper throws an
   * out-of-range error from del.
   */
  public static void StringMap_del(long a0, StringMap a1, String a2) { map(a0).remove(a2); }
  public static boolean StringMap_has_key(long a0, StringMap a1, String a2) { return map(a0).containsKey(a2); }
  public static long StringMap_iterator(long a0, StringMap a1) { return new_StringMapKeyIterator(a0, a1); }
  public static long new_StringMapKeyIterator(long a0, StringMap a1) { return alloc(new ArrayList<>(map(a0).keySet()).iterator()); }
  public static void delete_StringMapKeyIterator(long a0) { free(a0); }
  public static boolean StringMapKeyIterator_hasNext(long a0, StringMapKeyIterator a1) { return ((Iterator<?>) at(a0)).hasNext(); }
  public static String StringMapKeyIterator_nextImpl(long a0, StringMapKeyIterator a1) { return (String) ((Iterator<?>) at(a0)).next(); }

  public static void delete_AudioRawDataParam(long a0) { free(a0); }
  public static void AudioRawDataParam_audioSampleRate_set(long a0, AudioRawDataParam a1, int a2) { put(a0, "audioSampleRate", a2); }
  public static int AudioRawDataParam_audioSampleRate_get(long a0, AudioRawDataParam a1) { return i(get(a0, "audioSampleRate")); }
  public static void AudioRawDataParam_audioBuf_set(long a0, AudioRawDataParam a1, byte[] a2) { put(a0, "audioBuf", a2); }
  public static byte[] AudioRawDataParam_audioBuf_get(long a0, AudioRawDataParam a1) { return bytes(get(a0, "audioBuf")); }
  public static void AudioRawDataParam_audioBufLen_set(long a0, AudioRawDataParam a1, int a2) { put(a0, "audioBufLen", a2); }
  public static int AudioRawDataParam_audioBufLen_get(long a0, AudioRawDataParam a1) { return i(get(a0, "audioBufLen")); }
  public static long new_AudioRawDataParam() { return newStruct(); }
  public static int ERROR_CATEGORY_AUDIO_DEVICE_get() { return 2; }
  public static int ERROR_CATEGORY_NONE_get() { return 0; }
  public static int ERROR_CATEGORY_PLAYER_DEVICE_BUT_RECORDING_OK_get() { return 3; }
  public static int ERROR_CATEGORY_UNKNOWN_get() { return 1; }
  public static void delete_On1v1StatusChangeParam(long a0) { free(a0); }
  public static void On1v1StatusChangeParam_peerId_set(long a0, On1v1StatusChangeParam a1, String a2) { put(a0, "peerId", a2); }
  public static String On1v1StatusChangeParam_peerId_get(long a0, On1v1StatusChangeParam a1) { return s(get(a0, "peerId")); }
  public static void On1v1StatusChangeParam_status_set(long a0, On1v1StatusChangeParam a1, int a2) { put(a0, "status", a2); }
  public static int On1v1StatusChangeParam_status_get(long a0, On1v1StatusChangeParam a1) { return i(get(a0, "status")); }
  public static long new_On1v1StatusChangeParam() { return newStruct(); }
  public static void delete_On3rdPartyVideoParam(long a0) { free(a0); }
  public static void On3rdPartyVideoParam_jsonBody_set(long a0, On3rdPartyVideoParam a1, String a2) { put(a0, "jsonBody", a2); }
  public static String On3rdPartyVideoParam_jsonBody_get(long a0, On3rdPartyVideoParam a1) { return s(get(a0, "jsonBody")); }
  public static void On3rdPartyVideoParam_from_set(long a0, On3rdPartyVideoParam a1, String a2) { put(a0, "from", a2); }
  public static String On3rdPartyVideoParam_from_get(long a0, On3rdPartyVideoParam a1) { return s(get(a0, "from")); }
  public static long new_On3rdPartyVideoParam() { return newStruct(); }
  public static void delete_OnAccountTransportStateParam(long a0) { free(a0); }
  public static void OnAccountTransportStateParam_state_set(long a0, OnAccountTransportStateParam a1, int a2) { put(a0, "state", a2); }
  public static int OnAccountTransportStateParam_state_get(long a0, OnAccountTransportStateParam a1) { return i(get(a0, "state")); }
  public static void OnAccountTransportStateParam_fd_set(long a0, OnAccountTransportStateParam a1, int a2) { put(a0, "fd", a2); }
  public static int OnAccountTransportStateParam_fd_get(long a0, OnAccountTransportStateParam a1) { return i(get(a0, "fd")); }
  public static long new_OnAccountTransportStateParam() { return newStruct(); }
  public static void delete_OnErrorReportParam(long a0) { free(a0); }
  public static void OnErrorReportParam_category_set(long a0, OnErrorReportParam a1, int a2) { put(a0, "category", a2); }
  public static int OnErrorReportParam_category_get(long a0, OnErrorReportParam a1) { return i(get(a0, "category")); }
  public static void OnErrorReportParam_orgErrorCode_set(long a0, OnErrorReportParam a1, int a2) { put(a0, "orgErrorCode", a2); }
  public static int OnErrorReportParam_orgErrorCode_get(long a0, OnErrorReportParam a1) { return i(get(a0, "orgErrorCode")); }
  public static void OnErrorReportParam_pjErrorCode_set(long a0, OnErrorReportParam a1, int a2) { put(a0, "pjErrorCode", a2); }
  public static int OnErrorReportParam_pjErrorCode_get(long a0, OnErrorReportParam a1) { return i(get(a0, "pjErrorCode")); }
  public static long new_OnErrorReportParam() { return newStruct(); }
  public static void delete_OnGroupInfoParam(long a0) { free(a0); }
  public static void OnGroupInfoParam_code_set(long a0, OnGroupInfoParam a1, int a2) { put(a0, "code", a2); }
  public static int OnGroupInfoParam_code_get(long a0, OnGroupInfoParam a1) { return i(get(a0, "code")); }
  public static void OnGroupInfoParam_reason_set(long a0, OnGroupInfoParam a1, String a2) { put(a0, "reason", a2); }
  public static String OnGroupInfoParam_reason_get(long a0, OnGroupInfoParam a1) { return s(get(a0, "reason")); }
  public static void OnGroupInfoParam_msgBody_set(long a0, OnGroupInfoParam a1, byte[] a2) { put(a0, "msgBody", a2); }
  public static byte[] OnGroupInfoParam_msgBody_get(long a0, OnGroupInfoParam a1) { return bytes(get(a0, "msgBody")); }
  public static long new_OnGroupInfoParam() { return newStruct(); }
  public static void delete_OnGroupInviteParam(long a0) { free(a0); }
  public static void OnGroupInviteParam_msgBody_set(long a0, OnGroupInviteParam a1, String a2) { put(a0, "msgBody", a2); }
  public static String OnGroupInviteParam_msgBody_get(long a0, OnGroupInviteParam a1) { return s(get(a0, "msgBody")); }
  public static void OnGroupInviteParam_contact_set(long a0, OnGroupInviteParam a1, String a2) { put(a0, "contact", a2); }
  public static String OnGroupInviteParam_contact_get(long a0, OnGroupInviteParam a1) { return s(get(a0, "contact")); }
  public static long new_OnGroupInviteParam() { return newStruct(); }
  public static void delete_OnGroupMessageParam(long a0) { free(a0); }
  public static void OnGroupMessageParam_msgBody_set(long a0, OnGroupMessageParam a1, byte[] a2) { put(a0, "msgBody", a2); }
  public static byte[] OnGroupMessageParam_msgBody_get(long a0, OnGroupMessageParam a1) { return bytes(get(a0, "msgBody")); }
  public static void OnGroupMessageParam_contact_set(long a0, OnGroupMessageParam a1, String a2) { put(a0, "contact", a2); }
  public static String OnGroupMessageParam_contact_get(long a0, OnGroupMessageParam a1) { return s(get(a0, "contact")); }
  public static long new_OnGroupMessageParam() { return newStruct(); }
  public static void delete_OnNotifyTalkerParam(long a0) { free(a0); }
  public static void OnNotifyTalkerParam_talker_set(long a0, OnNotifyTalkerParam a1, String a2) { put(a0, "talker", a2); }
  public static String OnNotifyTalkerParam_talker_get(long a0, OnNotifyTalkerParam a1) { return s(get(a0, "talker")); }
  public static void OnNotifyTalkerParam_roomId_set(long a0, OnNotifyTalkerParam a1, long a2) { put(a0, "roomId", a2); }
  public static long OnNotifyTalkerParam_roomId_get(long a0, OnNotifyTalkerParam a1) { return l(get(a0, "roomId")); }
  public static void OnNotifyTalkerParam_sentenceId_set(long a0, OnNotifyTalkerParam a1, long a2) { put(a0, "sentenceId", a2); }
  public static long OnNotifyTalkerParam_sentenceId_get(long a0, OnNotifyTalkerParam a1) { return l(get(a0, "sentenceId")); }
  public static void OnNotifyTalkerParam_isNotifyWhenBusy_set(long a0, OnNotifyTalkerParam a1, boolean a2) { put(a0, "isNotifyWhenBusy", a2); }
  public static boolean OnNotifyTalkerParam_isNotifyWhenBusy_get(long a0, OnNotifyTalkerParam a1) { return z(get(a0, "isNotifyWhenBusy")); }
  public static long new_OnNotifyTalkerParam() { return newStruct(); }
  public static int OnOfflineVoiceStatusParam_STATUS_STARTED_get() { return 0; }
  public static int OnOfflineVoiceStatusParam_STATUS_FAILED_get() { return 1; }
  public static int OnOfflineVoiceStatusParam_STATUS_FINISHED_get() { return 2; }
  public static int OnOfflineVoiceStatusParam_STATUS_TIMEOUT_get() { return 3; }
  public static void delete_OnOfflineVoiceStatusParam(long a0) { free(a0); }
  public static void OnOfflineVoiceStatusParam_status_set(long a0, OnOfflineVoiceStatusParam a1, int a2) { put(a0, "status", a2); }
  public static int OnOfflineVoiceStatusParam_status_get(long a0, OnOfflineVoiceStatusParam a1) { return i(get(a0, "status")); }
  public static void OnOfflineVoiceStatusParam_audioBuf_set(long a0, OnOfflineVoiceStatusParam a1, byte[] a2) { put(a0, "audioBuf", a2); }
  public static byte[] OnOfflineVoiceStatusParam_audioBuf_get(long a0, OnOfflineVoiceStatusParam a1) { return bytes(get(a0, "audioBuf")); }
  public static void OnOfflineVoiceStatusParam_startTime_set(long a0, OnOfflineVoiceStatusParam a1, int a2) { put(a0, "startTime", a2); }
  public static int OnOfflineVoiceStatusParam_startTime_get(long a0, OnOfflineVoiceStatusParam a1) { return i(get(a0, "startTime")); }
  public static void OnOfflineVoiceStatusParam_duration_set(long a0, OnOfflineVoiceStatusParam a1, int a2) { put(a0, "duration", a2); }
  public static int OnOfflineVoiceStatusParam_duration_get(long a0, OnOfflineVoiceStatusParam a1) { return i(get(a0, "duration")); }
  public static void OnOfflineVoiceStatusParam_userData_set(long a0, OnOfflineVoiceStatusParam a1, String a2) { put(a0, "userData", a2); }
  public static String OnOfflineVoiceStatusParam_userData_get(long a0, OnOfflineVoiceStatusParam a1) { return s(get(a0, "userData")); }
  public static long new_OnOfflineVoiceStatusParam() { return newStruct(); }
  public static void delete_OnOptionsResponseParam(long a0) { free(a0); }
  public static void OnOptionsResponseParam_userData_set(long a0, OnOptionsResponseParam a1, long a2) { put(a0, "userData", a2); }
  public static long OnOptionsResponseParam_userData_get(long a0, OnOptionsResponseParam a1) { return l(get(a0, "userData")); }
  public static void OnOptionsResponseParam_toUri_set(long a0, OnOptionsResponseParam a1, String a2) { put(a0, "toUri", a2); }
  public static String OnOptionsResponseParam_toUri_get(long a0, OnOptionsResponseParam a1) { return s(get(a0, "toUri")); }
  public static void OnOptionsResponseParam_code_set(long a0, OnOptionsResponseParam a1, int a2) { put(a0, "code", a2); }
  public static int OnOptionsResponseParam_code_get(long a0, OnOptionsResponseParam a1) { return i(get(a0, "code")); }
  public static void OnOptionsResponseParam_reason_set(long a0, OnOptionsResponseParam a1, String a2) { put(a0, "reason", a2); }
  public static String OnOptionsResponseParam_reason_get(long a0, OnOptionsResponseParam a1) { return s(get(a0, "reason")); }
  public static void OnOptionsResponseParam_rdata_set(long a0, OnOptionsResponseParam a1, long a2, SipRxData a3) { copyInto(a0, "rdata", a2); }
  public static long OnOptionsResponseParam_rdata_get(long a0, OnOptionsResponseParam a1) { return l(get(a0, "rdata")); }
  public static long new_OnOptionsResponseParam() { return newStruct("rdata", new HashMap<String, Object>()); }
  public static void delete_OnQueryMessageResponseParam(long a0) { free(a0); }
  public static void OnQueryMessageResponseParam_userData_set(long a0, OnQueryMessageResponseParam a1, long a2) { put(a0, "userData", a2); }
  public static long OnQueryMessageResponseParam_userData_get(long a0, OnQueryMessageResponseParam a1) { return l(get(a0, "userData")); }
  public static void OnQueryMessageResponseParam_result_set(long a0, OnQueryMessageResponseParam a1, String a2) { put(a0, "result", a2); }
  public static String OnQueryMessageResponseParam_result_get(long a0, OnQueryMessageResponseParam a1) { return s(get(a0, "result")); }
  public static long new_OnQueryMessageResponseParam() { return newStruct(); }
  public static void delete_OnReceiveOfflineVoiceParam(long a0) { free(a0); }
  public static void OnReceiveOfflineVoiceParam_from_set(long a0, OnReceiveOfflineVoiceParam a1, String a2) { put(a0, "from", a2); }
  public static String OnReceiveOfflineVoiceParam_from_get(long a0, OnReceiveOfflineVoiceParam a1) { return s(get(a0, "from")); }
  public static void OnReceiveOfflineVoiceParam_owner_set(long a0, OnReceiveOfflineVoiceParam a1, String a2) { put(a0, "owner", a2); }
  public static String OnReceiveOfflineVoiceParam_owner_get(long a0, OnReceiveOfflineVoiceParam a1) { return s(get(a0, "owner")); }
  public static void OnReceiveOfflineVoiceParam_pullUrl_set(long a0, OnReceiveOfflineVoiceParam a1, String a2) { put(a0, "pullUrl", a2); }
  public static String OnReceiveOfflineVoiceParam_pullUrl_get(long a0, OnReceiveOfflineVoiceParam a1) { return s(get(a0, "pullUrl")); }
  public static void OnReceiveOfflineVoiceParam_duration_set(long a0, OnReceiveOfflineVoiceParam a1, int a2) { put(a0, "duration", a2); }
  public static int OnReceiveOfflineVoiceParam_duration_get(long a0, OnReceiveOfflineVoiceParam a1) { return i(get(a0, "duration")); }
  public static void OnReceiveOfflineVoiceParam_timestamp_set(long a0, OnReceiveOfflineVoiceParam a1, String a2) { put(a0, "timestamp", a2); }
  public static String OnReceiveOfflineVoiceParam_timestamp_get(long a0, OnReceiveOfflineVoiceParam a1) { return s(get(a0, "timestamp")); }
  public static void OnReceiveOfflineVoiceParam_roomId_set(long a0, OnReceiveOfflineVoiceParam a1, long a2) { put(a0, "roomId", a2); }
  public static long OnReceiveOfflineVoiceParam_roomId_get(long a0, OnReceiveOfflineVoiceParam a1) { return l(get(a0, "roomId")); }
  public static void OnReceiveOfflineVoiceParam_sentenceId_set(long a0, OnReceiveOfflineVoiceParam a1, long a2) { put(a0, "sentenceId", a2); }
  public static long OnReceiveOfflineVoiceParam_sentenceId_get(long a0, OnReceiveOfflineVoiceParam a1) { return l(get(a0, "sentenceId")); }
  public static void OnReceiveOfflineVoiceParam_senderRole_set(long a0, OnReceiveOfflineVoiceParam a1, int a2) { put(a0, "senderRole", a2); }
  public static int OnReceiveOfflineVoiceParam_senderRole_get(long a0, OnReceiveOfflineVoiceParam a1) { return i(get(a0, "senderRole")); }
  public static long new_OnReceiveOfflineVoiceParam() { return newStruct(); }
  public static void delete_OnRecordAudioParam(long a0) { free(a0); }
  public static void OnRecordAudioParam_played_set(long a0, OnRecordAudioParam a1, boolean a2) { put(a0, "played", a2); }
  public static boolean OnRecordAudioParam_played_get(long a0, OnRecordAudioParam a1) { return z(get(a0, "played")); }
  public static void OnRecordAudioParam_isMine_set(long a0, OnRecordAudioParam a1, boolean a2) { put(a0, "isMine", a2); }
  public static boolean OnRecordAudioParam_isMine_get(long a0, OnRecordAudioParam a1) { return z(get(a0, "isMine")); }
  public static void OnRecordAudioParam_startTime_set(long a0, OnRecordAudioParam a1, int a2) { put(a0, "startTime", a2); }
  public static int OnRecordAudioParam_startTime_get(long a0, OnRecordAudioParam a1) { return i(get(a0, "startTime")); }
  public static void OnRecordAudioParam_duration_set(long a0, OnRecordAudioParam a1, int a2) { put(a0, "duration", a2); }
  public static int OnRecordAudioParam_duration_get(long a0, OnRecordAudioParam a1) { return i(get(a0, "duration")); }
  public static void OnRecordAudioParam_roomId_set(long a0, OnRecordAudioParam a1, long a2) { put(a0, "roomId", a2); }
  public static long OnRecordAudioParam_roomId_get(long a0, OnRecordAudioParam a1) { return l(get(a0, "roomId")); }
  public static void OnRecordAudioParam_sentenceId_set(long a0, OnRecordAudioParam a1, long a2) { put(a0, "sentenceId", a2); }
  public static long OnRecordAudioParam_sentenceId_get(long a0, OnRecordAudioParam a1) { return l(get(a0, "sentenceId")); }
  public static void OnRecordAudioParam_audioBuf_set(long a0, OnRecordAudioParam a1, byte[] a2) { put(a0, "audioBuf", a2); }
  public static byte[] OnRecordAudioParam_audioBuf_get(long a0, OnRecordAudioParam a1) { return bytes(get(a0, "audioBuf")); }
  public static void OnRecordAudioParam_qualityPassed_set(long a0, OnRecordAudioParam a1, boolean a2) { put(a0, "qualityPassed", a2); }
  public static boolean OnRecordAudioParam_qualityPassed_get(long a0, OnRecordAudioParam a1) { return z(get(a0, "qualityPassed")); }
  public static long new_OnRecordAudioParam() { return newStruct(); }
  public static void delete_OnRecoveredCallParam(long a0) { free(a0); }
  public static void OnRecoveredCallParam_callId_set(long a0, OnRecoveredCallParam a1, int a2) { put(a0, "callId", a2); }
  public static int OnRecoveredCallParam_callId_get(long a0, OnRecoveredCallParam a1) { return i(get(a0, "callId")); }
  public static void OnRecoveredCallParam_peerId_set(long a0, OnRecoveredCallParam a1, String a2) { put(a0, "peerId", a2); }
  public static String OnRecoveredCallParam_peerId_get(long a0, OnRecoveredCallParam a1) { return s(get(a0, "peerId")); }
  public static long new_OnRecoveredCallParam() { return newStruct(); }
  public static void delete_OnSendRecordAudioParam(long a0) { free(a0); }
  public static void OnSendRecordAudioParam_roomId_set(long a0, OnSendRecordAudioParam a1, long a2) { put(a0, "roomId", a2); }
  public static long OnSendRecordAudioParam_roomId_get(long a0, OnSendRecordAudioParam a1) { return l(get(a0, "roomId")); }
  public static void OnSendRecordAudioParam_sentenceId_set(long a0, OnSendRecordAudioParam a1, long a2) { put(a0, "sentenceId", a2); }
  public static long OnSendRecordAudioParam_sentenceId_get(long a0, OnSendRecordAudioParam a1) { return l(get(a0, "sentenceId")); }
  public static void OnSendRecordAudioParam_needUpload_set(long a0, OnSendRecordAudioParam a1, boolean a2) { put(a0, "needUpload", a2); }
  public static boolean OnSendRecordAudioParam_needUpload_get(long a0, OnSendRecordAudioParam a1) { return z(get(a0, "needUpload")); }
  public static long new_OnSendRecordAudioParam() { return newStruct(); }
  public static void delete_OnSyncGroupProfileParam(long a0) { free(a0); }
  public static void OnSyncGroupProfileParam_syncFields_set(long a0, OnSyncGroupProfileParam a1, long a2) { put(a0, "syncFields", a2); }
  public static long OnSyncGroupProfileParam_syncFields_get(long a0, OnSyncGroupProfileParam a1) { return l(get(a0, "syncFields")); }
  public static long new_OnSyncGroupProfileParam() { return newStruct(); }
  public static void delete_OnSystemAlertParam(long a0) { free(a0); }
  public static void OnSystemAlertParam_from_set(long a0, OnSystemAlertParam a1, String a2) { put(a0, "from", a2); }
  public static String OnSystemAlertParam_from_get(long a0, OnSystemAlertParam a1) { return s(get(a0, "from")); }
  public static void OnSystemAlertParam_msgBody_set(long a0, OnSystemAlertParam a1, String a2) { put(a0, "msgBody", a2); }
  public static String OnSystemAlertParam_msgBody_get(long a0, OnSystemAlertParam a1) { return s(get(a0, "msgBody")); }
  public static void OnSystemAlertParam_xHeaders_set(long a0, OnSystemAlertParam a1, long a2, StringMap a3) { copyInto(a0, "xHeaders", a2); }
  public static long OnSystemAlertParam_xHeaders_get(long a0, OnSystemAlertParam a1) { return l(get(a0, "xHeaders")); }
  public static long new_OnSystemAlertParam() { return newStruct("xHeaders", new TreeMap<String, String>()); }
  public static void delete_OnTalkPromptParam(long a0) { free(a0); }
  public static void OnTalkPromptParam_msgBody_set(long a0, OnTalkPromptParam a1, String a2) { put(a0, "msgBody", a2); }
  public static String OnTalkPromptParam_msgBody_get(long a0, OnTalkPromptParam a1) { return s(get(a0, "msgBody")); }
  public static long new_OnTalkPromptParam() { return newStruct(); }
  public static void delete_OnTalkStateParam(long a0) { free(a0); }
  public static void OnTalkStateParam_isRxResponse_set(long a0, OnTalkStateParam a1, boolean a2) { put(a0, "isRxResponse", a2); }
  public static boolean OnTalkStateParam_isRxResponse_get(long a0, OnTalkStateParam a1) { return z(get(a0, "isRxResponse")); }
  public static void OnTalkStateParam_code_set(long a0, OnTalkStateParam a1, int a2) { put(a0, "code", a2); }
  public static int OnTalkStateParam_code_get(long a0, OnTalkStateParam a1) { return i(get(a0, "code")); }
  public static void OnTalkStateParam_reason_set(long a0, OnTalkStateParam a1, String a2) { put(a0, "reason", a2); }
  public static String OnTalkStateParam_reason_get(long a0, OnTalkStateParam a1) { return s(get(a0, "reason")); }
  public static void OnTalkStateParam_msgBody_set(long a0, OnTalkStateParam a1, String a2) { put(a0, "msgBody", a2); }
  public static String OnTalkStateParam_msgBody_get(long a0, OnTalkStateParam a1) { return s(get(a0, "msgBody")); }
  public static void OnTalkStateParam_releaseStatus_set(long a0, OnTalkStateParam a1, long a2) { put(a0, "releaseStatus", a2); }
  public static long OnTalkStateParam_releaseStatus_get(long a0, OnTalkStateParam a1) { return l(get(a0, "releaseStatus")); }
  public static void OnTalkStateParam_talkState_set(long a0, OnTalkStateParam a1, int a2) { put(a0, "talkState", a2); }
  public static int OnTalkStateParam_talkState_get(long a0, OnTalkStateParam a1) { return i(get(a0, "talkState")); }
  public static long new_OnTalkStateParam() { return newStruct(); }
  public static void delete_SendArbitraryMessageParam(long a0) { free(a0); }
  public static void SendArbitraryMessageParam_txOption_set(long a0, SendArbitraryMessageParam a1, long a2, SipTxOption a3) { copyInto(a0, "txOption", a2); }
  public static long SendArbitraryMessageParam_txOption_get(long a0, SendArbitraryMessageParam a1) { return l(get(a0, "txOption")); }
  public static void SendArbitraryMessageParam_userData_set(long a0, SendArbitraryMessageParam a1, long a2) { put(a0, "userData", a2); }
  public static long SendArbitraryMessageParam_userData_get(long a0, SendArbitraryMessageParam a1) { return l(get(a0, "userData")); }
  public static long new_SendArbitraryMessageParam() { return newStruct("txOption", new HashMap<String, Object>()); }
  public static void delete_SendOfflineVoiceParam(long a0) { free(a0); }
  public static void SendOfflineVoiceParam_destUri_set(long a0, SendOfflineVoiceParam a1, String a2) { put(a0, "destUri", a2); }
  public static String SendOfflineVoiceParam_destUri_get(long a0, SendOfflineVoiceParam a1) { return s(get(a0, "destUri")); }
  public static void SendOfflineVoiceParam_httpUrl_set(long a0, SendOfflineVoiceParam a1, String a2) { put(a0, "httpUrl", a2); }
  public static String SendOfflineVoiceParam_httpUrl_get(long a0, SendOfflineVoiceParam a1) { return s(get(a0, "httpUrl")); }
  public static void SendOfflineVoiceParam_duration_set(long a0, SendOfflineVoiceParam a1, int a2) { put(a0, "duration", a2); }
  public static int SendOfflineVoiceParam_duration_get(long a0, SendOfflineVoiceParam a1) { return i(get(a0, "duration")); }
  public static void SendOfflineVoiceParam_userData_set(long a0, SendOfflineVoiceParam a1, long a2) { put(a0, "userData", a2); }
  public static long SendOfflineVoiceParam_userData_get(long a0, SendOfflineVoiceParam a1) { return l(get(a0, "userData")); }
  public static long new_SendOfflineVoiceParam() { return newStruct(); }
  public static void delete_SendOptionsRequestParam(long a0) { free(a0); }
  public static void SendOptionsRequestParam_txOption_set(long a0, SendOptionsRequestParam a1, long a2, SipTxOption a3) { copyInto(a0, "txOption", a2); }
  public static long SendOptionsRequestParam_txOption_get(long a0, SendOptionsRequestParam a1) { return l(get(a0, "txOption")); }
  public static void SendOptionsRequestParam_userData_set(long a0, SendOptionsRequestParam a1, long a2) { put(a0, "userData", a2); }
  public static long SendOptionsRequestParam_userData_get(long a0, SendOptionsRequestParam a1) { return l(get(a0, "userData")); }
  public static long new_SendOptionsRequestParam() { return newStruct("txOption", new HashMap<String, Object>()); }
  public static void delete_SendQueryMessageParam(long a0) { free(a0); }
  public static void SendQueryMessageParam_contentType_set(long a0, SendQueryMessageParam a1, String a2) { put(a0, "contentType", a2); }
  public static String SendQueryMessageParam_contentType_get(long a0, SendQueryMessageParam a1) { return s(get(a0, "contentType")); }
  public static void SendQueryMessageParam_destUri_set(long a0, SendQueryMessageParam a1, String a2) { put(a0, "destUri", a2); }
  public static String SendQueryMessageParam_destUri_get(long a0, SendQueryMessageParam a1) { return s(get(a0, "destUri")); }
  public static void SendQueryMessageParam_content_set(long a0, SendQueryMessageParam a1, String a2) { put(a0, "content", a2); }
  public static String SendQueryMessageParam_content_get(long a0, SendQueryMessageParam a1) { return s(get(a0, "content")); }
  public static void SendQueryMessageParam_userData_set(long a0, SendQueryMessageParam a1, long a2) { put(a0, "userData", a2); }
  public static long SendQueryMessageParam_userData_get(long a0, SendQueryMessageParam a1) { return l(get(a0, "userData")); }
  public static long new_SendQueryMessageParam() { return newStruct(); }
  public static void delete_SipCallMetadata(long a0) { free(a0); }
  public static void SipCallMetadata_remoteTag_set(long a0, SipCallMetadata a1, String a2) { put(a0, "remoteTag", a2); }
  public static String SipCallMetadata_remoteTag_get(long a0, SipCallMetadata a1) { return s(get(a0, "remoteTag")); }
  public static void SipCallMetadata_localTag_set(long a0, SipCallMetadata a1, String a2) { put(a0, "localTag", a2); }
  public static String SipCallMetadata_localTag_get(long a0, SipCallMetadata a1) { return s(get(a0, "localTag")); }
  public static void SipCallMetadata_remoteId_set(long a0, SipCallMetadata a1, String a2) { put(a0, "remoteId", a2); }
  public static String SipCallMetadata_remoteId_get(long a0, SipCallMetadata a1) { return s(get(a0, "remoteId")); }
  public static void SipCallMetadata_callId_set(long a0, SipCallMetadata a1, String a2) { put(a0, "callId", a2); }
  public static String SipCallMetadata_callId_get(long a0, SipCallMetadata a1) { return s(get(a0, "callId")); }
  public static long new_SipCallMetadata() { return newStruct(); }
  public static void delete_SipRequestStat(long a0) { free(a0); }
  public static void SipRequestStat_total_set(long a0, SipRequestStat a1, long a2) { put(a0, "total", a2); }
  public static long SipRequestStat_total_get(long a0, SipRequestStat a1) { return l(get(a0, "total")); }
  public static void SipRequestStat_has2xxResponse_set(long a0, SipRequestStat a1, long a2) { put(a0, "has2xxResponse", a2); }
  public static long SipRequestStat_has2xxResponse_get(long a0, SipRequestStat a1) { return l(get(a0, "has2xxResponse")); }
  public static void SipRequestStat_hasOtherResponse_set(long a0, SipRequestStat a1, long a2) { put(a0, "hasOtherResponse", a2); }
  public static long SipRequestStat_hasOtherResponse_get(long a0, SipRequestStat a1) { return l(get(a0, "hasOtherResponse")); }
  public static void SipRequestStat_noResponse_set(long a0, SipRequestStat a1, long a2) { put(a0, "noResponse", a2); }
  public static long SipRequestStat_noResponse_get(long a0, SipRequestStat a1) { return l(get(a0, "noResponse")); }
  public static long new_SipRequestStat() { return newStruct(); }
  public static void delete_TalkAudioStat(long a0) { free(a0); }
  public static void TalkAudioStat_startSendSucc_set(long a0, TalkAudioStat a1, long a2) { put(a0, "startSendSucc", a2); }
  public static long TalkAudioStat_startSendSucc_get(long a0, TalkAudioStat a1) { return l(get(a0, "startSendSucc")); }
  public static void TalkAudioStat_startRecvSucc_set(long a0, TalkAudioStat a1, long a2) { put(a0, "startRecvSucc", a2); }
  public static long TalkAudioStat_startRecvSucc_get(long a0, TalkAudioStat a1) { return l(get(a0, "startRecvSucc")); }
  public static void TalkAudioStat_startSendFail_set(long a0, TalkAudioStat a1, long a2) { put(a0, "startSendFail", a2); }
  public static long TalkAudioStat_startSendFail_get(long a0, TalkAudioStat a1) { return l(get(a0, "startSendFail")); }
  public static void TalkAudioStat_startRecvFail_set(long a0, TalkAudioStat a1, long a2) { put(a0, "startRecvFail", a2); }
  public static long TalkAudioStat_startRecvFail_get(long a0, TalkAudioStat a1) { return l(get(a0, "startRecvFail")); }
  public static void TalkAudioStat_sendPkt_set(long a0, TalkAudioStat a1, long a2) { put(a0, "sendPkt", a2); }
  public static long TalkAudioStat_sendPkt_get(long a0, TalkAudioStat a1) { return l(get(a0, "sendPkt")); }
  public static void TalkAudioStat_recvPkt_set(long a0, TalkAudioStat a1, long a2) { put(a0, "recvPkt", a2); }
  public static long TalkAudioStat_recvPkt_get(long a0, TalkAudioStat a1) { return l(get(a0, "recvPkt")); }
  public static long new_TalkAudioStat() { return newStruct(); }
  public static void delete_TalkOpParam(long a0) { free(a0); }
  public static void TalkOpParam_operate_set(long a0, TalkOpParam a1, int a2) { put(a0, "operate", a2); }
  public static int TalkOpParam_operate_get(long a0, TalkOpParam a1) { return i(get(a0, "operate")); }
  public static void TalkOpParam_userData_set(long a0, TalkOpParam a1, long a2) { put(a0, "userData", a2); }
  public static long TalkOpParam_userData_get(long a0, TalkOpParam a1) { return l(get(a0, "userData")); }
  public static long new_TalkOpParam() { return newStruct(); }
}
