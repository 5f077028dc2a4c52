/*
 * Stand-in for the AR System Java API: StatusInfo, one status of an AR server answer.
 */
package com.remedy.arsys.api;

public class StatusInfo {
    private final long messageNum;
    private final String messageText;
    private final String appendedText;

    StatusInfo(long messageNum, String messageText, String appendedText) {
        this.messageNum = messageNum;
        this.messageText = messageText;
        this.appendedText = appendedText;
    }

    public long getMessageNum() {
        return messageNum;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getAppendedText() {
        return appendedText;
    }
}
