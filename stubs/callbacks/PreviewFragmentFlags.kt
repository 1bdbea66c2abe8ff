// Stands for a boolean field of PictureSelector's preview fragment (R8 name k0) that the app's build of the
// library had and v3.11.1 lacks: false until the fragment's first page selection has been handled (the
// preview-page callback, PageCallbackDispatcher kind 3, sets it). Kept per fragment instance.
package callbacks

import com.luck.picture.lib.PictureSelectorPreviewFragment
import java.util.WeakHashMap

private val firstSelectionHandled = WeakHashMap<PictureSelectorPreviewFragment, Boolean>()

var PictureSelectorPreviewFragment.k0: Boolean
    get() = synchronized(firstSelectionHandled) { firstSelectionHandled[this] ?: false }
    set(value) {
        synchronized(firstSelectionHandled) { firstSelectionHandled[this] = value }
    }
