/*
 * One entry of a chat: a plain or quoted message, incoming or outgoing, or a status change of the
 * user or the companion. getChatEvent classifies a message as a quote when its text starts with a
 * double quote and spans several lines, splitting off the first line as the quote.
 * canBeGroupedWith lets close plain messages share a bubble, and getID gives each type a fixed id
 * from 0 to 5.
 */
package com.cylatra.kernel;

import com.cylatra.service.messages.MessageInfo;

public class ChatEvent {

    private static final long TIME_TO_SPLIT_BUBBLE = 60 * 1000L;

	public enum Type { 
        OUTGOING_MESSAGE, INCOMING_MESSAGE, 
        USER_STATUS_CHANGE, COMPANION_STATUS_CHANGE, 
        OUTGOING_QUOTE, INCOMING_QUOTE
    }

	private Type type; 
	private String text;
	private String quoteText;
	private long time;
	private MessageInfo message;
	private Status status;
	private boolean fromHistory = false;
	
	private ChatEvent(Type type, MessageInfo message) {
		this.type = type;
		this.message = message;
		// Time starts as the message's time; Chat overwrites it with the receive time.
		this.time = message.getTime();
	}
	
	/**
	 * Status events keep time 0 until setTime is called.
	 */
	public ChatEvent(Type type, Status status) {
		this.type = type;
		this.status = status;
	}
	
	public static ChatEvent getChatEvent(MessageInfo message) {
		ChatEvent event;
		if (!message.isIncoming()) {
								if (isQuote(message)) {
									event = new ChatEvent(ChatEvent.Type.OUTGOING_QUOTE, message);
									String[] quote = getQuote(message);
									if (quote != null) {
										event.setQuoteText(quote[0]);
										event.setText(quote[1]);
									} else {
										// A leading quote mark with no second line falls back to a
										// plain message whose text comes from the message.
										event = new ChatEvent(ChatEvent.Type.OUTGOING_MESSAGE, message);
									}
								} else {
									event = new ChatEvent(ChatEvent.Type.OUTGOING_MESSAGE, message);
								}
							} else {
								if (isQuote(message)) {
									event = new ChatEvent(ChatEvent.Type.INCOMING_QUOTE, message);
									String[] quote = getQuote(message);
									if (quote != null) {
										event.setQuoteText(quote[0]);
										event.setText(quote[1]);
									} else {
										event = new ChatEvent(ChatEvent.Type.INCOMING_MESSAGE, message);
									}
								} else {
									event = new ChatEvent(ChatEvent.Type.INCOMING_MESSAGE, message);
								}
							}
		return event;
	}

	/**
	 * Expects non-empty text; an empty string would throw here, which the chat view prevents by
	 * filtering it out first.
	 */
	private static boolean isQuote(MessageInfo message) {
		String msg = message.getText();
		char sym = msg.charAt(0);
		if (sym == '\"') return true; else return false;
	}

	private static String[] getQuote(MessageInfo message) {
		// For the lines "hi" (with its quote marks), ok and bye, the quote is the first line and
		// the body is "ok\nbye\n", since each joined line keeps a trailing newline; split drops
		// trailing empty strings, so a quote line followed only by a newline counts as one line.
		String[] msgLines = message.getText().split("\n"); //split by new line
		String[] tmp = new String[2]; //result array: quote line and the rest
		String msg = "";

		if (msgLines.length == 1) {tmp = null;} //a single line holds no quote
		else {
			for (int i = 1; i < msgLines.length; i++) {
				msg += msgLines[i]; //connect lines 1,2,3,... into 1 line
				msg += "\n";
			}
			msgLines[1] = msg;
			tmp[0] = msgLines[0];
			tmp[1] = msgLines[1];
		}
		return tmp;
	}

	public String getQuoteText() {
		return quoteText;
	}

	private void setQuoteText(String quote) {
		this.quoteText = quote;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public MessageInfo getMessage() {
		return message;
	}

	public Type getType() {
		return type;
	}

	public Status getStatus() {
		return status;
	}

	public String getText() {
		// Explicit text wins, then the message text, then the status string, else an empty string.
		return text != null ? text : 
			(message != null ? message.getText() : 
				(status != null ? status.toString() : ""));
	}

    public void setText(String text) {
        this.text = text;
    }

    public boolean canBeGroupedWith(ChatEvent anotherEvent) {
        if (anotherEvent == null) {
            return false;
        }
        // Only two plain messages of the same type can group; quotes and status changes never do.
        switch (anotherEvent.getType()) {
        case INCOMING_MESSAGE:
        case OUTGOING_MESSAGE:
            if (type != anotherEvent.getType()) {
                return false;
            }
            // TIME_TO_SPLIT_BUBBLE is 60000 ms: times 10000 and 69999 differ by 59999 and group,
            // while 10000 and 70000 split.
            if (Math.abs(anotherEvent.getTime() - time) >= TIME_TO_SPLIT_BUBBLE) {
                return false;
            }
            if (anotherEvent.fromHistory != fromHistory) {
                return false;
            }
            return true;
        case COMPANION_STATUS_CHANGE:
        case USER_STATUS_CHANGE:
        default:
            return false;
        }
    }
	
	public void setFromHistory(boolean isFromHistory) {
		this.fromHistory = isFromHistory;
	}
	
	public boolean isFromHistory() {
		return fromHistory;
	}
	
	/**
	 * Six types, matching the ids 0 to 5 that getID returns.
	 */
	public static int getIDsCount() {
		return Type.values().length;
	}
	
	public int getID() {
		// The explicit switch keeps each id fixed even if the enum constants are reordered.
		switch (type) {
		case OUTGOING_MESSAGE:
			return 0;
		case INCOMING_MESSAGE:
			return 1;
		case USER_STATUS_CHANGE:
			return 2;
		case COMPANION_STATUS_CHANGE:
			return 3;
		case OUTGOING_QUOTE:
			return 4;
		case INCOMING_QUOTE:
			return 5;
		default:
			return 6;
		}
	}
}
