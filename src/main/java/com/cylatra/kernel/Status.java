/*
 * Describes a contact's presence as one of four types plus an optional extended text, with parsing
 * from type names and a readable string form.
 */
package com.cylatra.kernel;

/**
 * Статус контакта.
 */
public class Status {

    public enum Type {
        ONLINE,
        OFFLINE,
        READY_TO_TALK,
        AWAY;

        /**
         * Matches exact, case-sensitive enum names. Any other string, including "READY_TO_TALK"
         * itself or "online", yields READY_TO_TALK, and null throws NullPointerException.
         */
        public static Type fromString(String string) {
            if (string.equals(ONLINE.name())) {
                return ONLINE;
            } else if (string.equals(OFFLINE.name())) {
                return OFFLINE;
            } else if (string.equals(AWAY.name())) {
                return AWAY;
            } else {
                return READY_TO_TALK;
            }
        }
    }

    private Type type;
    private String extStatusMessage = "";

    public Status(Type type) {
        this.type = type;
    }

    public Status(Type type, String extStatusMessage) {
        this.extStatusMessage = extStatusMessage;
        this.type = type;
    }

    public String getExtStatusMessage() {
        return extStatusMessage;
    }

    public Type getType() {
        return type;
    }

    /**
     * A null message is ignored and the previous text is kept.
     */
    public void setStatusMessage(String message) {
        if (message != null)
            extStatusMessage = message;
    }
    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Status: ");
        // READY_TO_TALK prints as "ready to talk"; an empty extended message is left out.
        sb.append(getType().name().toLowerCase().replace('_', ' '));
        if (!"".equals(extStatusMessage)) {
            sb.append(", Extended message: ");
            sb.append(extStatusMessage);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Status) {
            Status status = (Status)obj;
            // Only the type is compared, so two statuses that differ only in extended message are
            // equal.
            return this.type == status.type;
        } else {
            return false;
        }
    }
}
