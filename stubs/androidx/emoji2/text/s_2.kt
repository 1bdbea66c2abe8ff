// Stands for emoji2's FontRequestEmojiCompatConfig.FontRequestMetadataLoader under its R8 name (the class is
// package-private; its public type is EmojiCompat.MetadataRepoLoader). The members the app's dispatcher
// androidx.activity.d_2 reads hand on to the loader's own fields and methods.
package androidx.emoji2.text

import android.content.Context
import androidx.core.provider.FontsContractCompat
import app.wrapper.LibraryFields

typealias s_2 = EmojiCompat.MetadataRepoLoader

/** mContext */
val s_2.a: Context
    get() = LibraryFields.get(this, "mContext")

/** mFontProviderHelper */
val s_2.c: FontRequestEmojiCompatConfig.FontProviderHelper
    get() = LibraryFields.get(this, "mFontProviderHelper")

/** mLock */
val s_2.d: Any
    get() = LibraryFields.get(this, "mLock")

/** mCallback: the pending loader callback, null once loading is over. */
val s_2.h: EmojiCompat.MetadataRepoLoaderCallback?
    get() = LibraryFields.get(this, "mCallback")

/** retrieveFontInfo() */
fun s_2.c(): FontsContractCompat.FontInfo = LibraryFields.call(this, "retrieveFontInfo")

/** cleanUp() */
fun s_2.b() {
    LibraryFields.call<Any?>(this, "cleanUp")
}
