package com.kd.kineticSurvey.record;

/**
 * What creating a task's record gave: the values written back on the task.
 */
public class KineticRecordCreatorResponse {
    /**
     * Every field is null until set. On success, status, message and relatedId are set. On error,
     * status, message and exception are set, and relatedId stays null.
     */
    private String communicationStatus;
    private String lastMessage;
    private String lastException;
    private String relatedId;

    public String getCommunicationStatus() { return communicationStatus; }
    public void setCommunicationStatus(String communicationStatus) { this.communicationStatus = communicationStatus; }
    public String getLastMessage() { return lastMessage; }
    public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }
    public String getLastException() { return lastException; }
    public void setLastException(String lastException) { this.lastException = lastException; }
    public String getRelatedId() { return relatedId; }
    public void setRelatedId(String relatedId) { this.relatedId = relatedId; }
}
