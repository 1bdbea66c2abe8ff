/*
 * Handles the two asynchronous results of greeting a person on the home feed, with kind choosing
 * the path. The status check runs first: if the person was already accosted, it marks them and
 * opens the chat; otherwise it builds a SessionProof and sends the greeting with a new kind-0
 * callback. The kind-0 path records a preview, marks the person accosted, rebinds the button and
 * shows a toast. Every final outcome clears the person's greetedIds entry.
 */
package app.feed

import android.content.Context
import android.widget.Toast
import app.analytics.AnalyticsStore
import app.auth.AuthSessionStore
import app.auth.SessionProof
import app.util3.ChatNavigator
import app.util3.ExceptionReporter
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.network.SollatixGreetingResult
import com.obdavio.qinghuan.network.SollatixStatus
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult

// kind 0 handles the greeting send result; any other kind handles the sollatix status check.
internal class GreetCallback(
    private val host: HomeController,
    private val target: HomePerson,
    private val holder: ExceptionReporter,
    private val kind: Int,
) : (Any?) -> Unit {
override fun invoke(result: Any?) {
  when (kind) {
    0 -> {
    // Both paths cast the result to ApiResult, so any other type throws ClassCastException.
    val payload = result as ApiResult<*>
    val personId = target.personId
    val greetButton = holder.greetButton
    // Removed before branching, so success and failure both clear the in-flight mark.
    host.greetedIds.remove(personId)
    when (payload) {
      is ApiResult.Success -> {
        // Only the last message is previewed, and last() throws on an empty list; image and sound
        // types get fixed labels, and other types use their content or a text label when it is
        // blank.
        val greeting = (payload.value as SollatixGreetingResult).messages.last()
        val preview =
            when (greeting.messageType) {
              "TIMImageElem" -> "[图片招呼]"
              "TIMSoundElem" -> "[语音招呼]"
              else -> greeting.content.ifBlank { "[文字招呼]" }
            }
        AnalyticsStore(host.activity).record(personId, greeting.id, preview)
        host.pendingGreets.add(personId)
        // With no stored session, the sollatix is recorded under user id 0.
        host.sollatixRepository.markAccosted((host.authStore.loadSession()?.user?.id) ?: 0L, personId)
        HomeController.bindGreet(greetButton, target, false, true)
        Toast.makeText(host.activity, "招呼语已发送", Toast.LENGTH_SHORT).show()
      }
      is ApiResult.Failure -> {
        host.onGreetFailure(target, greetButton, payload.error)
      }
    }
  
    }
    
    else -> {
    val payload = result as ApiResult<*>
    val context: Context = host.activity
    val personId = target.personId
    val greetButton = holder.greetButton
    when (payload) {
      is ApiResult.Success -> {
        // An earlier sollatix skips sending and opens the chat directly.
        if ((payload.value as SollatixStatus).alreadyAccosted) {
          host.greetedIds.remove(personId)
          host.pendingGreets.add(personId)
          host.sollatixRepository.markAccosted((host.authStore.loadSession()?.user?.id) ?: 0L, personId)
          HomeController.bindGreet(greetButton, target, false, true)
          ChatActivity.emojiList
ChatNavigator.openChat(context, personId)
        } else {
          val session = AuthSessionStore(context.applicationContext).loadSession()
          // A proof needs both a positive user id and a non-blank token; if either is missing the
          // result is null, which is reported as Unauthorized.
          val sessionProof = session?.user?.id?.takeIf { it > 0L }?.let { userId ->
            session.token.takeIf { it.isNotBlank() }?.let { token -> SessionProof(ownerUserId = userId, sessionToken = token) }
          }
          if (sessionProof == null) {
            host.greetedIds.remove(personId)
            host.onGreetFailure(target, greetButton, ApiFailure.Unauthorized())
          } else {
            // The greet reuses this class with kind 0, so the person's greetedIds entry stays
            // set until that result arrives.
            host.sollatixController.sollatix(sessionProof, personId, GreetCallback(host, target, holder, 0))
          }
        }
      }
      is ApiResult.Failure -> {
        // A failed status check clears the mark and is reported the same way as a failed greeting.
        host.greetedIds.remove(personId)
        host.onGreetFailure(target, greetButton, payload.error)
      }
    }
  
    }
    
  }
}
}
