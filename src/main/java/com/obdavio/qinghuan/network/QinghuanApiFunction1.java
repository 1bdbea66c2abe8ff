/*
 * One Function1 class covers twenty-seven stateless QinghuanApiClient bodies. The int fixed at
 * construction decides, on every invoke, which static body gets the argument. Inputs differ by
 * kind: most take a JsonElement, some an okhttp3 Response, one a String and one an ApiResult. Each
 * caller must therefore pair a kind with the input type that kind expects.
 */
package com.obdavio.qinghuan.network;

import okhttp3.Response;

import kotlin.jvm.functions.Function1;

import com.google.gson.JsonElement;

// Dispatches to the QinghuanApiClient lambda body selected by kind.
public final class QinghuanApiFunction1 implements Function1 {

    /**
     * Final, so one instance always dispatches to the same body; values 0 to 25 pick their own
     * case and anything else, negatives included, reaches jsonLambda26.
     */
    public final int kind;

    public QinghuanApiFunction1(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object input) {
        // The cast in each branch is the only type check, so passing a Response to kind 0 throws
        // ClassCastException; a null input passes any cast and reaches the body unchanged.
        switch (kind) {
            case 0:
                return QinghuanApiClient.jsonLambda0((JsonElement) input);
            case 1:
                return QinghuanApiClient.jsonLambda1((JsonElement) input);
            case 2:
                return QinghuanApiClient.jsonLambda2((JsonElement) input);
            case 3:
                // Kinds 3, 4, 12, 23 and 25 receive an okhttp3 Response rather than parsed JSON.
                return QinghuanApiClient.responseLambda3((Response) input);
            case 4:
                return QinghuanApiClient.responseLambda4((Response) input);
            case 5:
                // Kind 5 is the only branch that receives a plain String.
                return QinghuanApiClient.textLambda5((String) input);
            case 6:
                return QinghuanApiClient.jsonLambda6((JsonElement) input);
            case 7:
                // Kind 7 alone receives an ApiResult.
                return QinghuanApiClient.resultLambda7((ApiResult) input);
            case 8:
                return QinghuanApiClient.jsonLambda8((JsonElement) input);
            case 9:
                return QinghuanApiClient.jsonLambda9((JsonElement) input);
            case 10:
                return QinghuanApiClient.jsonLambda10((JsonElement) input);
            case 11:
                return QinghuanApiClient.jsonLambda11((JsonElement) input);
            case 12:
                return QinghuanApiClient.responseLambda12((Response) input);
            case 13:
                return QinghuanApiClient.jsonLambda13((JsonElement) input);
            case 14:
                return QinghuanApiClient.jsonLambda14((JsonElement) input);
            case 15:
                return QinghuanApiClient.jsonLambda15((JsonElement) input);
            case 16:
                return QinghuanApiClient.jsonLambda16((JsonElement) input);
            case 17:
                return QinghuanApiClient.jsonLambda17((JsonElement) input);
            case 18:
                return QinghuanApiClient.jsonLambda18((JsonElement) input);
            case 19:
                return QinghuanApiClient.jsonLambda19((JsonElement) input);
            case 20:
                return QinghuanApiClient.jsonLambda20((JsonElement) input);
            case 21:
                return QinghuanApiClient.jsonLambda21((JsonElement) input);
            case 22:
                return QinghuanApiClient.jsonLambda22((JsonElement) input);
            case 23:
                return QinghuanApiClient.responseLambda23((Response) input);
            case 24:
                return QinghuanApiClient.jsonLambda24((JsonElement) input);
            case 25:
                return QinghuanApiClient.responseLambda25((Response) input);
            // Kind 26 is reached through default, so an out-of-range kind such as 40 also ends
            // here and casts its input to JsonElement.
            default:
                return QinghuanApiClient.jsonLambda26((JsonElement) input);
        }
    }
}
