/*
 * Runnable for a deferred step on the encounter screen. Kind 0 resumes a pending swipe; every
 * other kind returns the action button to normal size.
 */
package app.feed;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final EncounterController controller;

    public DeferredAction(EncounterController encounterController, int kind) {
        this.kind = kind;
        this.controller = encounterController;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                EncounterController encounterController = this.controller;
                // swipeActive is set before completePendingSwipe runs, so that method sees the
                // swipe as active.
                encounterController.swipeActive = true;
                encounterController.completePendingSwipe();
                return;
            default:
                EncounterController encounterController2 = this.controller;
                // Animates both axes back to scale 1.0 over 110 ms.
                encounterController2.binding.actionButton.animate().scaleX(1.0f).scaleY(1.0f).setDuration(110L).start();
                return;
        }
    }
}
