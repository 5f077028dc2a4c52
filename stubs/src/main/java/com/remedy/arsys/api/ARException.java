/*
 * Stand-in for the AR System Java API: ARException, the error of every AR server call, carrying
 * the server's status list (message number, text, appended text).
 */
package com.remedy.arsys.api;

public class ARException extends Exception {
    private final StatusInfo[] status;

    public ARException(String message) {
        this(0, message, null);
    }

    public ARException(long messageNum, String messageText, String appendedText) {
        super("ERROR (" + messageNum + "): " + messageText + (appendedText == null ? "" : "; " + appendedText));
        status = new StatusInfo[] {new StatusInfo(messageNum, messageText, appendedText)};
    }

    public StatusInfo[] getLastStatus() {
        return status.clone();
    }
}
