package profilecheck

import android.content.Context
import com.obdavio.qinghuan.network.ApiRequestContract
import com.obdavio.qinghuan.network.AuthUser

/** Checks that the user the server returns carries the values of a submitted profile payload. */
object ProfileFieldCheck {
    /** [fieldConfig] reads each payload key's value back from a user. */
    class Rules(val fieldConfig: Map<String, (AuthUser) -> String>)

    fun rulesFor(context: Context): Rules = Rules(
        mapOf(
            "nickname" to AuthUser::nickname,
            // The form sends the gender as its code ("1", "2"); the user may carry it as "male"/"female".
            "gender" to { user -> runCatching { ApiRequestContract.genderCode(user.gender) }.getOrDefault(user.gender) },
            "birthday" to AuthUser::birthday,
        ),
    )

    /** Every payload key but `invite_code` must have a rule and read back equal from [user]. */
    fun matchesPayload(payload: Map<*, *>, user: AuthUser, fieldConfig: Map<String, (AuthUser) -> String>): Boolean =
        payload.all { (key, value) -> key == "invite_code" || fieldConfig[key]?.invoke(user) == value }
}
