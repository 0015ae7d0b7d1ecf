/*
 * Holds one live-room comment (the poster's avatar URL, user id, nickname and comment text), with
 * a toString that prints all four fields.
 */
package com.daltedex.andes.bibilive.model;

public class BiBiCommentItem {

    public String avatarUrl;

    public String userId;

    public String nickName;

    public String content;

    @Override
    public String toString() {
        return "BiBiCommentItem{" +
                "avatarUrl='" + avatarUrl + '\'' +
                ", userId='" + userId + '\'' +
                ", nickName='" + nickName + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
