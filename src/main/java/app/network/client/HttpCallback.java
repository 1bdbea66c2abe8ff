/*
 * Receives a call's outcome: an IOException on failure, an HttpResponse otherwise.
 */
package app.network.client;

import java.io.IOException;

public interface HttpCallback {
    void onFailure(HttpCall httpCall, IOException iOException);

    void onResponse(HttpCall httpCall, HttpResponse httpResponse);
}
