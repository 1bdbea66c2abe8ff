/*
 * Handles network results for the profile screen: mode 0 expects a photo page, and any other mode
 * expects a person. A result is dropped when completing its token on the matching host request
 * slot returns false. Photo results replace host.photos and syncError, then rebind the loaded
 * profile; person results pass through PersonCache before being stored and bound.
 */
package sollatix

import android.widget.Toast
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.PhotoPage
import com.obdavio.qinghuan.network.RemotePerson
import com.obdavio.qinghuan.people.UserProfileActivity

class ProfileResultCallback(
    val host: UserProfileActivity,
    val token: Long,
    val mode: Int
) : (ApiResult<*>) -> Unit {
    override fun invoke(result: ApiResult<*>) {
        when (mode) {
            0 -> {
                if (!host.photosRequestSlot.complete(token)) return

                // Cleared first, so success and failure both end the syncing state.
                host.avatarSyncing = false

                when (result) {
                    is ApiResult.Success -> {
                        host.photos.clear()

                        // Keep only the first photo for each id.
                        val seen = linkedSetOf<String>()
                        // Example: photos with ids a, b, a yield a, b, because the set's add
                        // returns false for the repeated id.
                        host.photos.addAll(
                            (result.value as PhotoPage).photos.filter { photo ->
                                seen.add(photo.id)
                            }
                        )

                        host.syncError = ""
                    }

                    is ApiResult.Failure -> {
                        host.syncError = result.error.userMessage

                        Toast.makeText(
                            host,
                            "相册同步失败：${result.error.userMessage}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                // Rebinds only when a profile is already loaded, so the refreshed photos or error
                // reach the screen.
                host.profile?.let(host::bindProfile)
            }

            else -> {
                if (!host.profileRequestSlot.complete(token)) return

                when (result) {
                    is ApiResult.Success -> {
                        val profile = PersonCache.cachePeople(listOf(result.value as RemotePerson)).firstOrNull()
                        host.profile = profile
                        profile?.let(host::bindProfile)
                    }

                    is ApiResult.Failure -> {
                        // With no profile loaded yet, the error is shown and the activity
                        // finishes; with one already loaded, the activity stays open.
                        if (host.profile == null) {
                            Toast.makeText(host, result.error.userMessage, Toast.LENGTH_LONG).show()
                            host.finish()
                        } else {
                            // Errors whose message contains either of these phrases are not
                            // toasted during a refresh.
                            if (!result.error.userMessage.contains("频繁") &&
                                !result.error.userMessage.contains("稍后再试")
                            ) {
                                Toast.makeText(
                                    host,
                                    "资料刷新失败：${result.error.userMessage}",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                }
            }
        }
    }
}
