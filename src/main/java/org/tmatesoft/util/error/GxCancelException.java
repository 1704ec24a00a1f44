package org.tmatesoft.util.error;

/**
 * An operation was cancelled; the reason is also the message.
 */
public class GxCancelException extends GxException {

    private final String reason;

    public GxCancelException(String reason, Throwable cause) {
        super(cause, reason);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
