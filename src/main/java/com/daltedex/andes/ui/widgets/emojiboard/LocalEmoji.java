/*
 * Holds the built-in emoji catalogs as four public static arrays. Each entry is built from an id
 * string, a drawable, a label read through TPApplication.getAppContext(), and a raw resource,
 * followed either by EmojiData's download type, flag and animation type or by Emoji3DData's three
 * integers. All four arrays are filled when the class is first initialized, so the application
 * context must be ready by then. A failure in any getString call at that point makes class
 * initialization fail, and none of the arrays becomes usable.
 */
package com.daltedex.andes.ui.widgets.emojiboard;

import com.daltedex.andes.TPApplication;
import com.daltedex.walkietalkie.R;

/**
 * Everything is static, so no instance is needed. The arrays are public and not final, so any code
 * can replace them or overwrite their elements, and every later reader sees the change.
 */
public class LocalEmoji {

    /**
     * Sixteen entries, each PREINSTALL with the flag true. All are TYPE_NORMAL except "memeda",
     * which is TYPE_TYPER. If this list is handed in this order to EmojiRootViewLayout at 8 per
     * page, it splits into two full pages, indices 0 to 7 and 8 to 15, with two dots.
     */
    public static EmojiData[] sEmojiIcon = new EmojiData[]{
            new EmojiData("haha", R.drawable.haha,TPApplication.getAppContext().getString(R.string.emoji_haha),R.raw.emotion_haha, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("feiwen", R.drawable.feiwen, TPApplication.getAppContext().getString(R.string.emoji_feiwen), R.raw.emotion_feiwen, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("memeda", R.drawable.memeda, TPApplication.getAppContext().getString(R.string.emoji_memeda), R.raw.emotion_memeda, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_TYPER),
            new EmojiData("xiuse", R.drawable.xiuse, TPApplication.getAppContext().getString(R.string.emoji_xiuse), R.raw.emotion_xiuse, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("tiaopi", R.drawable.tiaopi, TPApplication.getAppContext().getString(R.string.emoji_tiaopi), R.raw.emotion_tiaopi, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("hengheng", R.drawable.hengheng, TPApplication.getAppContext().getString(R.string.emoji_hengheng), R.raw.emotion_hengheng, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("daku", R.drawable.daku, TPApplication.getAppContext().getString(R.string.emoji_daku), R.raw.emotion_daku, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("jidong", R.drawable.jidong, TPApplication.getAppContext().getString(R.string.emoji_jidong), R.raw.emotion_jidong, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("fennu", R.drawable.fennu, TPApplication.getAppContext().getString(R.string.emoji_fennu), R.raw.emotion_fennu, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("kunle", R.drawable.kunle, TPApplication.getAppContext().getString(R.string.emoji_kunle), R.raw.emotion_kunle, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("zan", R.drawable.zan, TPApplication.getAppContext().getString(R.string.emoji_zan), R.raw.emotion_zan, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("bishi", R.drawable.bishi, TPApplication.getAppContext().getString(R.string.emoji_bishi), R.raw.emotion_bishi, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("ok", R.drawable.ok, TPApplication.getAppContext().getString(R.string.emoji_OK), R.raw.emotion_ok, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("guzhang", R.drawable.guzhang, TPApplication.getAppContext().getString(R.string.emoji_guzhang), R.raw.emotion_guzhang, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("xindong", R.drawable.xindong, TPApplication.getAppContext().getString(R.string.emoji_xindong), R.raw.emotion_xindong, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("zhuzhu", R.drawable.zhuzhu, TPApplication.getAppContext().getString(R.string.emoji_zhuzhu), R.raw.emotion_zhuzhu, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),

    };

    /**
     * Eight entries, all drawn with R.drawable.play, so they differ only by label and raw
     * resource. The ids do not always match their resource names: "wanshanghao" uses
     * emotion_wanan, and "hongxini" uses emoji_gongxini and emotion_gongxini. So neither can be
     * derived from the other. "haoxiangnio" is TYPE_TYPER and the rest are TYPE_NORMAL. At a
     * capacity of 8 per page they fill exactly one page, which gets no dots.
     */
    public static EmojiData[] sEmojiAmuse = new EmojiData[]{
            new EmojiData("wanshanghao", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_wanshanghao),R.raw.emotion_wanan, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("haoxiangnio", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_haoxiangnio),R.raw.emotion_haoxiangnio, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_TYPER),
            new EmojiData("hongxini", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_gongxini),R.raw.emotion_gongxini, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("zhilingdejiayou", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_zhilingdejiayou),R.raw.emotion_zhilingdejiayou, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("shangbanne", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_shangbanne),R.raw.emotion_shangbanne, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("nongshalei", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_nongshalei),R.raw.emotion_nongshalei, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("taiyoucaile", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_taiyoucaile),R.raw.emotion_taiyoucaile, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("jiezhishigechuanshuo", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_jiezhishigechuanshuo),R.raw.emotion_jiezhishigechuanshuo, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
    };
    /**
     * Four entries with the same arguments as the "daku", "feiwen", "kunle" and "haha" entries of
     * sEmojiIcon, in a different order. They are new objects, so == against sEmojiIcon's elements
     * is false, and whether equals matches depends on EmojiData.
     */
    public static EmojiData[] sEmojiDefaultUse = new EmojiData[]{
            new EmojiData("daku", R.drawable.daku, TPApplication.getAppContext().getString(R.string.emoji_daku), R.raw.emotion_daku, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("feiwen", R.drawable.feiwen, TPApplication.getAppContext().getString(R.string.emoji_feiwen),R.raw.emotion_feiwen, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("kunle", R.drawable.kunle, TPApplication.getAppContext().getString(R.string.emoji_kunle),R.raw.emotion_kunle, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL),
            new EmojiData("haha", R.drawable.haha, TPApplication.getAppContext().getString(R.string.emoji_haha),R.raw.emotion_haha, EmojiData.DownloadType.PREINSTALL, true, EmojiData.AnimationType.TYPE_NORMAL)
    };
    /**
     * Eleven Emoji3DData objects held in an EmojiData array, so Emoji3DData must be a subtype of
     * EmojiData, and callers need a cast to reach 3D-only members. The "3d-" id prefix keeps them
     * apart from flat ids such as "haha", even though they reuse the same label strings. All use
     * R.drawable.play. The trailing integers are 0, 50, 400 for most entries, with exceptions:
     * "3d-daku" 2, 100, 300; "3d-canjiao" 0, 150, 400; "3d-xiexieni" 0, 100, 400; and "3d-yeah" 0,
     * 80, 400. At 8 per page they make two pages, of 8 and 3.
     */
    public static EmojiData[] sEmoji3DIcon = new EmojiData[]{
            new Emoji3DData("3d-hello", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_hello),R.raw.emoticon3d_hello, 0, 50, 400),
            new Emoji3DData("3d-haha", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_haha),R.raw.emoticon3d_haha, 0, 50, 400),
            new Emoji3DData("3d-memeda", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_memeda),R.raw.emoticon3d_memeda, 0, 50, 400),
            new Emoji3DData("3d-wenwo", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_wenwo),R.raw.emoticon3d_wenwo, 0, 50, 400),
            new Emoji3DData("3d-daku", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_daku),R.raw.emoticon3d_daku, 2, 100, 300),
            new Emoji3DData("3d-canjiao", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_canjiao),R.raw.emoticon3d_canjiao, 0, 150, 400),
            new Emoji3DData("3d-kunle", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_kunle),R.raw.emoticon3d_kunle, 0, 50, 400),
            new Emoji3DData("3d-zaijian", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_zaijian),R.raw.emoticon3d_zaijian, 0, 50, 400),
            new Emoji3DData("3d-guzhang", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_guzhang),R.raw.emoticon3d_guzhang, 0, 50, 400),
            new Emoji3DData("3d-xiexieni", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_xiexieni),R.raw.emoticon3d_xiexieni, 0, 100, 400),
            new Emoji3DData("3d-yeah", R.drawable.play, TPApplication.getAppContext().getString(R.string.emoji_yeah),R.raw.emoticon3d_yeah, 0, 80, 400),
    };
}
