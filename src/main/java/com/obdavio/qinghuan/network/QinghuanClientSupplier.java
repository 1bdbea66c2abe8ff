/*
 * Stateless Function0 whose invoke returns the result of QinghuanApiClient.supplyClient, called
 * again on each invoke.
 */
package com.obdavio.qinghuan.network;

import kotlin.jvm.functions.Function0;

public final class QinghuanClientSupplier implements Function0 {

    @Override
    public final Object invoke() {
        return QinghuanApiClient.supplyClient();
    }
}
