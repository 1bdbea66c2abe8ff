// R8 member names of emoji2's FontRequestEmojiCompatConfig.FontRequestMetadataLoader (the class is
// package-private; its public type is EmojiCompat.MetadataRepoLoader). The members the app's dispatcher
// androidx.activity.d_2 reads hand on to the loader's own fields and methods.
package androidx.emoji2.text

import android.content.Context
import androidx.core.provider.FontsContractCompat
import app.wrapper.LibraryFields

/** mContext */
val EmojiCompat.MetadataRepoLoader.a: Context
    get() = LibraryFields.get(this, "mContext")

/** mFontProviderHelper */
val EmojiCompat.MetadataRepoLoader.c: FontRequestEmojiCompatConfig.FontProviderHelper
    get() = LibraryFields.get(this, "mFontProviderHelper")

/** mLock */
val EmojiCompat.MetadataRepoLoader.d: Any
    get() = LibraryFields.get(this, "mLock")

/** mCallback: the pending loader callback, null once loading is over. */
val EmojiCompat.MetadataRepoLoader.h: EmojiCompat.MetadataRepoLoaderCallback?
    get() = LibraryFields.get(this, "mCallback")

/** retrieveFontInfo() */
fun EmojiCompat.MetadataRepoLoader.c(): FontsContractCompat.FontInfo = LibraryFields.call(this, "retrieveFontInfo")

/** cleanUp() */
fun EmojiCompat.MetadataRepoLoader.b() {
    LibraryFields.call<Any?>(this, "cleanUp")
}
