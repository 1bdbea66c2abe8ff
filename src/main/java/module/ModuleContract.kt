package module

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import record.ActiveRecordState

/** An image-loading module: registers components, adjusts the builder and says which records it takes. */
interface ModuleContract {
    fun register(context: Context, glide: Glide, registry: Registry)

    fun configure(context: Context, builder: GlideBuilder)

    fun accepts(item: ActiveRecordState): Boolean

    /** Whether modules declared in the manifest are read as well. */
    fun isParsingEnabled(): Boolean
}
