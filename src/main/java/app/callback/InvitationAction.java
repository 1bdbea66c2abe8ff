/*
 * Zero-argument action bound to one InvitationActivity, where the action code picks which activity
 * method runs on each invoke. Codes 0 and 1 switch the income tab and re-render. Codes 2 to 7
 * start income or invite-count loads, and codes 4 and 7 first check the matching loading flag so
 * that a load already running is not started again. Code 8 and every other code build and return a
 * new object tied to the activity, so the result is Unit for codes 0 to 7 and a fresh object
 * otherwise.
 */
package app.callback;

import com.obdavio.qinghuan.invite.InvitationActivity;
import com.obdavio.qinghuan.network.QinghuanApiClient;

import app.auth.AuthSessionStore;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class InvitationAction implements Function0 {
    // Selects which of the shared actions this instance performs
    public final int action;
    public final InvitationActivity activity;

    public InvitationAction(InvitationActivity invitationActivity, int i) {
        this.action = i;
        this.activity = invitationActivity;
    }

    @Override
    public final Object invoke() {
        int i = this.action;
        InvitationActivity invitationActivity = this.activity;
        switch (i) {
            // Codes 0 and 1 set the toggle before notifying, so render already sees the
            // new value.
            case 0:
                invitationActivity.setIncomeTabSelected(true);
                invitationActivity.render();
                return Unit.INSTANCE;
            case 1:
                invitationActivity.setIncomeTabSelected(false);
                invitationActivity.render();
                return Unit.INSTANCE;
            // Codes 2 and 3 call loadIncomes unconditionally and differ only in the boolean they
            // pass, unlike the guarded code 4.
            case 2: {
                int flag = InvitationActivity.DEFAULT_FLAG;
                invitationActivity.loadIncomes(true);
                return Unit.INSTANCE;
            }
            case 3: {
                int flag = InvitationActivity.DEFAULT_FLAG;
                invitationActivity.loadIncomes(false);
                return Unit.INSTANCE;
            }
            case 4:
                // While getIncomeLoading reports true the call is skipped entirely; nothing is
                // queued to run after the current load ends.
                if (!invitationActivity.getIncomeLoading()) {
                    invitationActivity.loadIncomes(false);
                }
                return Unit.INSTANCE;
            case 5: {
                int flag = InvitationActivity.DEFAULT_FLAG;
                invitationActivity.loadInviteCount(true);
                return Unit.INSTANCE;
            }
            case 6: {
                int flag = InvitationActivity.DEFAULT_FLAG;
                invitationActivity.loadInviteCount(false);
                return Unit.INSTANCE;
            }
            case 7:
                if (!invitationActivity.getInviteCountLoading()) {
                    invitationActivity.loadInviteCount(false);
                }
                return Unit.INSTANCE;
            case 8: {
                int flag = InvitationActivity.DEFAULT_FLAG;
                // Each invoke returns a new client, so a caller that wants one shared instance has
                // to keep the result itself.
                return new QinghuanApiClient(invitationActivity);
            }
            // Reached for code 9 and for any other unlisted code, negatives included.
            default: {
                int flag = InvitationActivity.DEFAULT_FLAG;
                return new AuthSessionStore(invitationActivity);
            }
        }
    }
}
