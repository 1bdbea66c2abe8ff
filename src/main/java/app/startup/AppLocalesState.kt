package app.startup

import android.app.LocaleManager
import android.content.Context
import android.os.LocaleList
import app.bundle.LocaleListHolder
import java.lang.ref.WeakReference

/** App-wide locale state: the delegates of live activities and the locales requested before API 33. */
object AppLocalesState {
    val activityDelegates: MutableList<WeakReference<Any>> = mutableListOf()
    var requestedLocales: LocaleListHolder? = null
    var initialized = false
}

/** An activity's locale delegate: the context it applies locales to. */
class ActivityDelegate(val context: Context?)

/** The system locale manager (API 33+), reached through its service object. */
object LocaleManagerHelper {
    fun getLocaleList(manager: Any): LocaleList = (manager as LocaleManager).applicationLocales

    fun setLocaleList(manager: Any, list: LocaleList) {
        (manager as LocaleManager).applicationLocales = list
    }
}

/** Language tags to a platform locale list. */
object LanguageListHelper {
    fun toLocaleList(tags: String): LocaleList = LocaleList.forLanguageTags(tags)
}
