/*
 * Two-argument version of the same dispatch: the int fixed at construction maps each invoke to one
 * of sixteen QinghuanApiClient static bodies. Kinds 0 and 1 take a parsing stage with a Throwable,
 * kind 10 takes JSON with an HttpUrl, and every other kind takes JSON with a String.
 */
package com.obdavio.qinghuan.network;

import okhttp3.HttpUrl;

import kotlin.jvm.functions.Function2;

import com.google.gson.JsonElement;

// Dispatches to the QinghuanApiClient lambda body selected by kind.
public final class QinghuanApiFunction2 implements Function2 {

    /**
     * Final, so one instance always calls the same body; 0 to 14 select their own case and every
     * other value goes to jsonTextLambda15.
     */
    public final int kind;

    public QinghuanApiFunction2(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        // Both arguments are cast before the call, so a wrong type in either slot throws
        // ClassCastException, while nulls pass the casts unchanged.
        switch (kind) {
            case 0:
                // Only kinds 0 and 1 take a non-JSON first argument.
                return QinghuanApiClient.parseFailureLambda0((ApiResponseParsingStage) first, (Throwable) second);
            case 1:
                return QinghuanApiClient.parseFailureLambda1((ApiResponseParsingStage) first, (Throwable) second);
            case 2:
                return QinghuanApiClient.jsonTextLambda2((JsonElement) first, (String) second);
            case 3:
                return QinghuanApiClient.jsonTextLambda3((JsonElement) first, (String) second);
            case 4:
                return QinghuanApiClient.jsonTextLambda4((JsonElement) first, (String) second);
            case 5:
                return QinghuanApiClient.jsonTextLambda5((JsonElement) first, (String) second);
            case 6:
                return QinghuanApiClient.jsonTextLambda6((JsonElement) first, (String) second);
            case 7:
                return QinghuanApiClient.jsonTextLambda7((JsonElement) first, (String) second);
            case 8:
                return QinghuanApiClient.jsonTextLambda8((JsonElement) first, (String) second);
            case 9:
                return QinghuanApiClient.jsonTextLambda9((JsonElement) first, (String) second);
            case 10:
                // Kind 10 is the one branch whose second argument is an HttpUrl instead of a
                // String.
                return QinghuanApiClient.jsonArgLambda10((JsonElement) first, (HttpUrl) second);
            case 11:
                return QinghuanApiClient.jsonTextLambda11((JsonElement) first, (String) second);
            case 12:
                return QinghuanApiClient.jsonTextLambda12((JsonElement) first, (String) second);
            case 13:
                return QinghuanApiClient.jsonTextLambda13((JsonElement) first, (String) second);
            case 14:
                return QinghuanApiClient.jsonTextLambda14((JsonElement) first, (String) second);
            // Covers kind 15 and any out-of-range value, such as -1 or 99.
            default:
                return QinghuanApiClient.jsonTextLambda15((JsonElement) first, (String) second);
        }
    }
}
