/*
 * Holds a tag id and a tag name. isEmpty uses Android's TextUtils to treat null and empty strings
 * alike.
 */
package com.daltedex.andes.model.basic;

import android.text.TextUtils;

public class EchoTagData {

    public String tagId;
    public String tagName;

    public EchoTagData(String tagId, String tagName) {
        this.tagId = tagId;
        this.tagName = tagName;
    }

    public boolean isEmpty() {
        // A tag with only one of the two values set still counts as non-empty.
        return TextUtils.isEmpty(tagId) && TextUtils.isEmpty(tagName);
    }

    @Override
    public String toString() {
        return "EchoTagData{" +
                "tagId='" + tagId + '\'' +
                ", tagName='" + tagName + '\'' +
                '}';
    }
}
