/*
 * Handles the two asynchronous steps of greeting a person. Mode 0 receives a SollatixStatus check
 * and, unless a greeting already exists, starts the send with a new mode 1 callback; any other
 * mode receives the send result. Both steps remove the person from owner.sentGreetIds once they
 * finish or fail. On success they add the id to pendingGreetIds, record it in greetRecordStore and
 * re-render only when that person is still the current card.
 */
package app.feed

import com.obdavio.qinghuan.network.SollatixGreetingResult
import com.obdavio.qinghuan.network.SollatixStatus
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import app.auth.AuthSessionStore
import app.auth.SessionProof
import android.widget.Toast

class SollatixCallback(
    val owner: EncounterController,
    val person: HomePerson,
    val mode: Int
) : (Any?) -> Unit {

    override fun invoke(result: Any?) {
        when (mode) {
            // Sollatix status result: records an earlier greeting, otherwise sends a new one
            0 -> {
                val ec = owner
                // The cast checks only ApiResult, so a payload of the wrong type fails only later,
                // when s.value is read.
                val s = result as ApiResult<SollatixStatus>
                when (s) {
                    is ApiResult.Failure -> {
                        ec.sentGreetIds.remove(person.personId)
                        ec.onGreetFailed(person, s.error)
                    }
                    is ApiResult.Success -> {
                        if (s.value.alreadyAccosted) {
                            ec.sentGreetIds.remove(person.personId)
                            ec.pendingGreetIds.add(person.personId)
                            // The user id falls back to 0L when no session is loaded.
                            ec.greetRecordStore.recordGreet(ec.sessionProvider.loadSession()?.user?.id ?: 0L, person.personId)
                            if (ec.currentPerson()?.personId == person.personId) ec.render(0)
                            return
                        }
                        // A SessionProof is built only when the stored user id is positive and the
                        // token is non-blank. Otherwise the let yields null, and the run block
                        // reports Unauthorized and returns without sending.
                        val proof = AuthSessionStore(ec.activity.applicationContext).loadSession()?.let {
                            SessionProof(it.user.id.takeIf { u -> u > 0 } ?: return@let null, it.token.takeIf { t -> t.isNotBlank() } ?: return@let null)
                            } ?: run {
                                ec.sentGreetIds.remove(person.personId)
                                ec.onGreetFailed(person, ApiFailure.Unauthorized())
                                return
                            }
                        // Mode 1 routes the send result back into the else branch of this same
                        // class.
                        ec.localStore.sollatix(proof, person.personId, SollatixCallback(ec, person, 1))
                    }
                }
            }
            // Greeting send result
            else -> {
                val ec = owner
                val s = result as ApiResult<SollatixGreetingResult>
                // The id is cleared before the outcome is checked, so success and failure both
                // release it.
                ec.sentGreetIds.remove(person.personId)
                when (s) {
                    is ApiResult.Success -> {
                        s.value.alreadyProcessed
                        ec.pendingGreetIds.add(person.personId)
                        ec.greetRecordStore.recordGreet(ec.sessionProvider.loadSession()?.user?.id ?: 0L, person.personId)
                        if (ec.currentPerson()?.personId == person.personId) {
                            ec.render(0)
                            // For the visible person the greet button scales to 1.025 over 110 ms,
                            // then EncounterRunnable(ec, 1) runs.
                            ec.binding.greetButton.animate().scaleX(1.025f).scaleY(1.025f).setDuration(110L)
                                .withEndAction(EncounterRunnable(ec, 1))
                                .start()
                        }
                        // The toast is shown even when the person is no longer on screen.
                        Toast.makeText(ec.activity, "招呼语已发送", Toast.LENGTH_SHORT).show()
                    }
                    is ApiResult.Failure -> ec.onGreetFailed(person, s.error)
                }
            }
        }
    }
}
