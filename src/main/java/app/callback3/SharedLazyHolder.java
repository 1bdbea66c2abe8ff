/*
 * Holds one value, created by ValueSupplier(12) on first access and then reused.
 */
package app.callback3;

import app.tasks.ValueSupplier;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class SharedLazyHolder {
    public static final Lazy sharedLazy = LazyKt.lazy(new ValueSupplier(12));
}
