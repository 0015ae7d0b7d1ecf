/*
 * Lists the beep kinds. Each kind fixes a raw sound resource, a vibration kind and a loop mode,
 * which BeepSoundConfigManager copies into a fresh config. Of the kinds listed, only the ring
 * loops indefinitely. INVALID carries id -1 and null types, so any config built from it fails
 * BeepSoundConfig.isValid.
 */
package com.daltedex.andes.actionmanager.beepsound;

import com.daltedex.andes.tools.voice.VibrateManager;
import com.daltedex.walkietalkie.R;

public enum  KernelBeepSoundType {

    BEEP_SOUND_TYPE_INVALID(-1, null, null),                                                                                                           // 无声音

    BEEP_SOUND_TYPE_RING (R.raw.beep_incoming, VibrateManager.VibrateType.RING, BeepSoundLoopType.INFINITE),                                      // 呼叫声音

    BEEP_SOUND_TYPE_BIBI (R.raw.beep_bibi, VibrateManager.VibrateType.QUICK_VIBRATE, BeepSoundLoopType.ONCE),                                      // 对方进入 bibi

    BEEP_SOUND_TYPE_BIBI_TALING (R.raw.beep_bibi_talking, VibrateManager.VibrateType.QUICK_VIBRATE, BeepSoundLoopType.ONCE),                       // 对方进入，正在讲话 bibi

    /**
     * No answer, offline, declined, unknown error and ding-dong share one resource id. They
     * therefore share one cached player, and shouldSkipPlay treats them as the same sound within
     * its ten-second window.
     */
    BEEP_SOUND_TYPE_PEER_NO_ANSWER (R.raw.beep_unkown_error, VibrateManager.VibrateType.QUICK_VIBRATE, BeepSoundLoopType.ONCE),                    // 对方无应答

    BEEP_SOUND_TYPE_PEER_OFFLINE (R.raw.beep_unkown_error, VibrateManager.VibrateType.QUICK_VIBRATE, BeepSoundLoopType.ONCE),                         // 对方离线

    BEEP_SOUND_TYPE_PEER_DECLINED (R.raw.beep_unkown_error, VibrateManager.VibrateType.QUICK_VIBRATE, BeepSoundLoopType.ONCE),                        // 对方拒绝

    BEEP_SOUND_TYPE_UNKNOWN_ERROR (R.raw.beep_unkown_error, VibrateManager.VibrateType.QUICK_VIBRATE, BeepSoundLoopType.ONCE),                        // error提示音

    BEEP_SOUND_TYPE_PEER_DINGDONG (R.raw.beep_unkown_error, VibrateManager.VibrateType.QUICK_VIBRATE, BeepSoundLoopType.ONCE),                        // 对方挂断

    /**
     * The disconnect mapping never returns this type, but when it is requested directly it plays
     * on the ring stream.
     */
    BEEP_SOUND_TYPE_PEER_NONE (R.raw.beep_answer_ring, VibrateManager.VibrateType.QUICK_VIBRATE, BeepSoundLoopType.ONCE),

    //Acitvity 中一些提醒音
    BEEP_SOUND_TYPE_MEMBER_JOIN(R.raw.beep_group_member_join, VibrateManager.VibrateType.QUICK_VIBRATE, BeepSoundLoopType.ONCE),                    //群新成员

    BEEP_SOUND_TYPE_OFFLINE_VOICE_SENT(R.raw.beep_offline_voice_sent, VibrateManager.VibrateType.QUICK_VIBRATE, BeepSoundLoopType.ONCE),           //语音消息发送成功

    ;

    /**
     * These fields are not final, so assigning one changes the constant for every later config
     * built from it.
     */
    public int voiceResId;
    public VibrateManager.VibrateType vibrateType;
    public BeepSoundLoopType loopType;

    KernelBeepSoundType(int voiceResId, VibrateManager.VibrateType vibrateType, BeepSoundLoopType loopType) {
        this.voiceResId = voiceResId;
        this.vibrateType = vibrateType;
        this.loopType = loopType;
    }
}
