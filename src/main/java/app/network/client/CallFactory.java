/*
 * Abstraction that turns one HttpRequest into an HttpResponse via execute.
 */
package app.network.client;

import app.network.http.HttpRequest;

public interface CallFactory {
    HttpResponse execute(HttpRequest httpRequest);
}
