/*
 * Stand-in for the IM client library's received message (the maker's library is not served).
 */
package io.rong.imlib.model;

public class Message {
    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String senderUserId;
    private final String objectName;
    private final byte[] content;

    public Message(Conversation.ConversationType conversationType, String targetId, String senderUserId,
            String objectName, byte[] content) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.senderUserId = senderUserId;
        this.objectName = objectName;
        this.content = content;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public String getObjectName() {
        return objectName;
    }

    /**
     * Raw bytes here; the library's Message gives a decoded MessageContent instead.
     */
    public byte[] getContent() {
        return content;
    }
}
