// R8 member names of androidx.lifecycle.ProcessLifecycleOwner. The counters and flags the app's
// dispatcher androidx.activity.d_2 reads are private in the library: these members hand on to them.
package androidx.lifecycle

import app.wrapper.LibraryFields

/** startedCounter */
val ProcessLifecycleOwner.a: Int
    get() = LibraryFields.get(this, "startedCounter")

/** resumedCounter */
val ProcessLifecycleOwner.b: Int
    get() = LibraryFields.get(this, "resumedCounter")

/** pauseSent */
var ProcessLifecycleOwner.c: Boolean
    get() = LibraryFields.get(this, "pauseSent")
    set(value) = LibraryFields.set(this, "pauseSent", value)

/** stopSent */
var ProcessLifecycleOwner.d: Boolean
    get() = LibraryFields.get(this, "stopSent")
    set(value) = LibraryFields.set(this, "stopSent", value)

/** registry */
val ProcessLifecycleOwner.f: LifecycleRegistry
    get() = LibraryFields.get(this, "registry")
