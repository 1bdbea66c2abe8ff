package com.obdavio.qinghuan.network;

import app.network.client.u_2;

import kotlin.jvm.functions.Function2;

import zb.n_2;

// Dispatches to the QinghuanApiClient lambda body selected by kind.
public final class QinghuanApiFunction2 implements Function2 {

    public final int kind;

    public QinghuanApiFunction2(int kind) {
        this.kind = kind;
    }

    /**
     * A kind outside 0 to 14 falls to the default branch rather than throwing. Arguments are cast
     * per kind, so a type mismatch raises ClassCastException.
     */
    @Override
    public final Object invoke(Object first, Object second) {
        switch (kind) {
            case 0:
                // Kinds 0 and 1 take a parsing stage and a Throwable.
                return QinghuanApiClient.parseFailureLambda0((ApiResponseParsingStage) first, (Throwable) second);
            case 1:
                return QinghuanApiClient.parseFailureLambda1((ApiResponseParsingStage) first, (Throwable) second);
            case 2:
                return QinghuanApiClient.jsonTextLambda2((n_2) first, (String) second);
            case 3:
                return QinghuanApiClient.jsonTextLambda3((n_2) first, (String) second);
            case 4:
                return QinghuanApiClient.jsonTextLambda4((n_2) first, (String) second);
            case 5:
                return QinghuanApiClient.jsonTextLambda5((n_2) first, (String) second);
            case 6:
                return QinghuanApiClient.jsonTextLambda6((n_2) first, (String) second);
            case 7:
                return QinghuanApiClient.jsonTextLambda7((n_2) first, (String) second);
            case 8:
                return QinghuanApiClient.jsonTextLambda8((n_2) first, (String) second);
            case 9:
                return QinghuanApiClient.jsonTextLambda9((n_2) first, (String) second);
            case 10:
                // Only kind 10 takes a u_2 as its second argument; every other kind from 2 upward
                // takes a String.
                return QinghuanApiClient.jsonArgLambda10((n_2) first, (u_2) second);
            case 11:
                return QinghuanApiClient.jsonTextLambda11((n_2) first, (String) second);
            case 12:
                return QinghuanApiClient.jsonTextLambda12((n_2) first, (String) second);
            case 13:
                return QinghuanApiClient.jsonTextLambda13((n_2) first, (String) second);
            case 14:
                return QinghuanApiClient.jsonTextLambda14((n_2) first, (String) second);
            default:
                return QinghuanApiClient.jsonTextLambda15((n_2) first, (String) second);
        }
    }
}
