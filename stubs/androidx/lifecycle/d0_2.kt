// Stands for androidx.lifecycle.ProcessLifecycleOwner under its R8 name. The counters and flags the app's
// dispatcher androidx.activity.d_2 reads are private in the library: these members hand on to them.
package androidx.lifecycle

import app.wrapper.LibraryFields

typealias d0_2 = ProcessLifecycleOwner

/** startedCounter */
val d0_2.a: Int
    get() = LibraryFields.get(this, "startedCounter")

/** resumedCounter */
val d0_2.b: Int
    get() = LibraryFields.get(this, "resumedCounter")

/** pauseSent */
var d0_2.c: Boolean
    get() = LibraryFields.get(this, "pauseSent")
    set(value) = LibraryFields.set(this, "pauseSent", value)

/** stopSent */
var d0_2.d: Boolean
    get() = LibraryFields.get(this, "stopSent")
    set(value) = LibraryFields.set(this, "stopSent", value)

/** registry */
val d0_2.f: LifecycleRegistry
    get() = LibraryFields.get(this, "registry")
