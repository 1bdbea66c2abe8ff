package app.bundle

import android.os.LocaleList

/** The platform locale list the app's locale settings are kept in. */
class LocaleListWrapper(val localeList: LocaleList)

/** An app locale list; [empty] holds no locale. */
class LocaleListHolder(val impl: LocaleListWrapper) {
    companion object {
        val empty = LocaleListHolder(LocaleListWrapper(LocaleList.getEmptyLocaleList()))
    }
}
