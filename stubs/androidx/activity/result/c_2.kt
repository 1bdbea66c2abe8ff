// Stands for androidx.activity.result.ActivityResultCallback under its R8 name, whose single
// method is b(); a result the library delivers is handed on to it.
package androidx.activity.result

interface c_2 : ActivityResultCallback<Any?> {
    fun b(result: Any?)

    override fun onActivityResult(result: Any?) = b(result)
}
