/*
 * Holds a callback and a key so a QinghuanApiClient static body can be run later with just a
 * JsonElement.
 */
package com.obdavio.qinghuan.network;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import com.google.gson.JsonElement;

// Dispatches to the QinghuanApiClient lambda body selected by kind, passing the captured callback and key.
public final class QinghuanApiCallWithKey implements Function1 {

    public final Function2 callback;
    public final String key;
    public final int kind;

    public QinghuanApiCallWithKey(Function2 callback, String key, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.key = key;
    }

    @Override
    public final Object invoke(Object input) {
        // Kind 0 selects keyedJsonLambda0, and any other value, not only 1, falls through to
        // keyedJsonLambda1; an input that is not a JsonElement throws ClassCastException before
        // either body runs.
        switch (kind) {
            case 0:
                return QinghuanApiClient.keyedJsonLambda0(callback, key, (JsonElement) input);
            default:
                return QinghuanApiClient.keyedJsonLambda1(callback, key, (JsonElement) input);
        }
    }
}
