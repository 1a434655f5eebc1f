/*
 * The one failure type of the HTTP layer: the HTTP status (0 when no response arrived or the
 * failure was found in the body) and a message fit to show to the user.
 */
package ai.alrotia.ide.eclipse.api;

/**
 * An unchecked API failure carrying the HTTP status and the server's (or a plain-language)
 * message.
 */
public final class ApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int status;

    public ApiException(final int status, final String message) {
        super(message);
        this.status = status;
    }

    /** The HTTP status, or 0 when there was no HTTP response. */
    public int status() {
        return status;
    }
}
