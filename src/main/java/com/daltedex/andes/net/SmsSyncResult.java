/*
 * Holds one SMS sync reply as public, freely writable fields: the raw sms text, an int array of
 * actions, a to-do entry (key, title, content, icon path, click URL, indicator text) and
 * notification data (message, URL, notifyTime) plus personal and messageNew.
 */
package com.daltedex.andes.net;

public class SmsSyncResult {
    public String personal;
    public String notificationMsg;
    public String notificationUrl;
    public String messageNew;
    public long notifyTime;
    public String todoKey;
    public String todoTitle;
    public String todoContent;
    public String todoIconPath;
    public String todoClickUrl;
    public String todoIndicatorText;
    public String sms;
    public int[] actions;

    /**
     * Private, so only code inside this class can build an instance; each argument goes straight
     * to the field of the same name, and the actions array is stored by reference rather than
     * copied.
     */
    private SmsSyncResult(int[] actions, String sms, String todoKey, String todoTitle, String todoContent,
                          String todoIconPath, String todoClickUrl, String todoIndicatorText,
                          String notificationUrl, String notificationMsg, String personal, long notifyTime,
                          String messageNew) {
        this.actions = actions;
        this.sms = sms;
        this.todoKey = todoKey;
        this.todoTitle = todoTitle;
        this.todoContent = todoContent;
        this.todoIconPath = todoIconPath;
        this.todoClickUrl = todoClickUrl;
        this.todoIndicatorText = todoIndicatorText;

        this.notificationUrl = notificationUrl;
        this.notificationMsg = notificationMsg;
        this.personal = personal;
        this.notifyTime = notifyTime;
        this.messageNew = messageNew;
    }
}
