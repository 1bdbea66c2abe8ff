package dynamics

import android.app.Activity
import app.feed.HomePerson
import app.util3.ChatNavigator

/** Opens the chat with a person taken from the people cache (the guard list's "去聊天"). */
object UserRepository {
    fun openResponseTarget(activity: Activity, person: HomePerson) {
        ChatNavigator.openChat(activity, person.personId)
    }
}
