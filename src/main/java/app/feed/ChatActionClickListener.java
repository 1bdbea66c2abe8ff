/*
 * Handles clicks on the encounter feed, where kind picks an action on a shared
 * EncounterController. The actions are stepping between people, opening the current person's
 * profile, greeting, or opening a profile flow with a voice or video CallMode. Greeting works
 * through the controller's sentGreetIds and pendingGreetIds sets. It ends in an asynchronous
 * status check whose result goes to SollatixCallback.
 */
package app.feed;

import android.view.View;

import app.call2.CallMode;
import app.util.CommonUtils;
import app.util3.ChatNavigator;

import java.util.LinkedHashSet;

public final class ChatActionClickListener implements View.OnClickListener {
    public final int kind;
    public final EncounterController controller;

    public ChatActionClickListener(EncounterController encounterController, int kind) {
        this.kind = kind;
        this.controller = encounterController;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // Kind 0 passes -1 and kind 1 passes 1 to skipCurrent.
                this.controller.skipCurrent(-1);
                return;
            case 1:
                this.controller.skipCurrent(1);
                return;
            case 2:
                // Kinds 2 and 3 behave the same. When there is a current person, their profile
                // opens; when there is none, the feed is loaded again with true.
                HomePerson homePersonCurrentPerson = this.controller.currentPerson();
                if (homePersonCurrentPerson != null) {
                    CommonUtils.openUserProfile(this.controller.activity, homePersonCurrentPerson.personId);
                    return;
                } else {
                    this.controller.loadFeed(true);
                    return;
                }
            case 3:
                HomePerson homePersonCurrentPerson2 = this.controller.currentPerson();
                if (homePersonCurrentPerson2 != null) {
                    CommonUtils.openUserProfile(this.controller.activity, homePersonCurrentPerson2.personId);
                    return;
                } else {
                    this.controller.loadFeed(true);
                    return;
                }
            case 4:
                HomePerson currentPerson = this.controller.currentPerson();
                LinkedHashSet<String> linkedHashSet = this.controller.pendingGreetIds;
                // A person whose id is already pending a greeting goes straight to the chat
                // instead of being greeted again.
                if (currentPerson != null && linkedHashSet.contains(currentPerson.personId)) {
                    ChatNavigator.openChat(this.controller.activity, currentPerson.personId);
                    return;
                }
                HomePerson homePersonCurrentPerson3 = this.controller.currentPerson();
                if (homePersonCurrentPerson3 != null) {
                    EncounterController encounterController = this.controller;
                    String personId = homePersonCurrentPerson3.personId;
                    // Set.add returns false for an id already in sentGreetIds, so repeat clicks on
                    // the same person do nothing here. Only a new id is added to the pending set,
                    // rendered with render(0), and then checked through localStore.
                    if (encounterController.sentGreetIds.add(personId) && !linkedHashSet.contains(personId)) {
                        linkedHashSet.add(personId);
                        encounterController.render(0);
                        encounterController.localStore.checkSollatixStatus(personId, new SollatixCallback(encounterController, homePersonCurrentPerson3, 0));
                        return;
                    }
                    return;
                }
                return;
            case 5:
                // Kind 5 passes CallMode.VOICE and every other kind passes CallMode.VIDEO, each
                // with its own label string.
                this.controller.openProfile(CallMode.VOICE, "语音同频");
                return;
            default:
                this.controller.openProfile(CallMode.VIDEO, "视频见面");
                return;
        }
    }
}
