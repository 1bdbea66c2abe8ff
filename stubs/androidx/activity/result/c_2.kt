// Stands for androidx.activity.result.ActivityResultCallback (obfuscated name c_2, whose onActivityResult is b);
// hands the real callback on to b.
package androidx.activity.result

interface c_2 : ActivityResultCallback<Any?> {
    fun b(result: Any?)

    override fun onActivityResult(result: Any?) = b(result)
}
