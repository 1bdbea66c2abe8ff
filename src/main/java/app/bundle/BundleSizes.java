/*
 * Static helpers that store an android.util.Size or SizeF in the given Bundle under the given key
 * by calling the Bundle's own put method.
 */
package app.bundle;

import android.os.Bundle;
import android.util.Size;
import android.util.SizeF;

import kotlin.jvm.JvmStatic;

public abstract class BundleSizes {
	
	@JvmStatic
	public static final void putSize(final Bundle bundle, final String str, final Size size) {
		bundle.putSize(str, size);
	}

	
	@JvmStatic
	public static final void putSizeF(final Bundle bundle, final String str, final SizeF sizeF) {
		bundle.putSizeF(str, sizeF);
	}
}
