// Stands for the AndroidX activity-result contracts that R8 merged into one class with a kind
// (ActivityResultContracts.RequestMultiplePermissions, RequestPermission, StartActivityForResult,
// GetContent, GetMultipleContents). Each kind hands on to the library contract.
package androidx.fragment.app

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/**
 * The input is whatever the chosen library contract takes (String[], String, Intent or a MIME
 * type); the output type [O] is the one the caller's callback expects.
 */
@Suppress("UNCHECKED_CAST")
class m0_2<O>(val a: Int) : ActivityResultContract<Any?, O>() {

    private val contract: ActivityResultContract<Any?, Any?> = when (a) {
        2 -> ActivityResultContracts.RequestMultiplePermissions()
        3 -> ActivityResultContracts.RequestPermission()
        4 -> ActivityResultContracts.StartActivityForResult()
        // The system picker of the media picker fragment: several items (6, 8) or one (7, 9).
        6, 8 -> ActivityResultContracts.GetMultipleContents()
        7, 9 -> ActivityResultContracts.GetContent()
        else -> throw IllegalArgumentException("Unknown result contract kind $a")
    } as ActivityResultContract<Any?, Any?>

    override fun createIntent(context: Context, input: Any?): Intent = contract.createIntent(context, input)

    override fun parseResult(resultCode: Int, intent: Intent?): O = contract.parseResult(resultCode, intent) as O

    override fun getSynchronousResult(context: Context, input: Any?): SynchronousResult<O>? =
        contract.getSynchronousResult(context, input)?.let { SynchronousResult(it.value as O) }
}
