package access

import app.wrapper.TypedWrapper

/** The node provider used from API 26 on. */
class ModernNodeProvider(provider: TypedWrapper) : LegacyNodeProvider(provider)
