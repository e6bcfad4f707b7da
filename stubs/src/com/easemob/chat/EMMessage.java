// Stand-in for the Easemob 2 chat SDK (not served here): com.easemob.chat.EMMessage.
package com.easemob.chat;

public class EMMessage {

    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD }

    public enum Direct { SEND, RECEIVE }

    public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

    public Direct direct;
    public Status status = Status.CREATE;
    private final Type type;
    private final String from;
    private final long msgTime;
    private final MessageBody body;

    public EMMessage(Type type, Direct direct, String from, long msgTime, MessageBody body) {
        this.type = type;
        this.direct = direct;
        this.from = from;
        this.msgTime = msgTime;
        this.body = body;
    }

    public Type getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public MessageBody getBody() {
        return body;
    }
}
