/*
 * Holds a Headers2 value and a Headers value together, each set once in the constructor.
 */
package app.network.client;

public final class ResponsePair {
    public final Headers2 first;
    public final Headers second;

    public ResponsePair(Headers2 headers2, Headers headers) {
        this.first = headers2;
        this.second = headers;
    }
}
