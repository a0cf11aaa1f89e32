package gg.selleria.browser.api;

/**
 * Callback for responding to a query from the web UI.
 *
 * <p>Calling {@link #success} or {@link #failure} responds to the query.
 */
public interface IQueryCallback {

    /** Responds successfully with {@code result}. */
    void success(String result);

    /** Responds with an error code and message. */
    void failure(int errorCode, String errorMessage);
}
