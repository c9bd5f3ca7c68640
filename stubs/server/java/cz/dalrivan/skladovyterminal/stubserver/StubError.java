/*
 * Carries an HTTP status and a message, which StubServer.handle sends back as a text/plain answer.
 */
package cz.dalrivan.skladovyterminal.stubserver;

/**
 * Thrown by a handler: answered with the given HTTP status and the message as a text/plain body,
 * which the app shows.
 */
public class StubError extends RuntimeException {
    public final int status;

    public StubError(int status, String message) {
        super(message);
        this.status = status;
    }

    /** 400: the request is wrong (bad value, missing body). */
    public static StubError bad(String message) {
        return new StubError(400, message);
    }

    /** 404: a record looked up by ID, code or barcode does not exist. */
    public static StubError notFound(String message) {
        return new StubError(404, message);
    }

    /** 409: the request clashes with the state (not enough stock, document already taken). */
    public static StubError conflict(String message) {
        return new StubError(409, message);
    }
}
