/*
 * Builds lookup arrays indexed by enum ordinal, where a stored value from 1 upward is the case a
 * switch jumps to and 0 means no case matched. Each array is sized from values().length, so every
 * ordinal has a slot. The NoSuchFieldError catches let class initialisation carry on when an enum
 * constant is absent at run time, leaving that slot at 0.
 */
package app.feed;

import app.call2.PresenceStatus;
import app.call2.RecoveryOutcome;
import checks.RecheckTrigger;

// Ordinal-to-branch tables for switches over these enums.
public abstract class SwitchMapHolder {
    /**
     * Ordinal 0 maps to case 1 and ordinal 1 to case 2; any further ordinal reads 0 and goes to
     * the default branch.
     */
    public static final int[] recheckTriggerMap;

    static {
        int[] triggerMap = new int[RecheckTrigger.values().length];
        try {
            triggerMap[0] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            RecheckTrigger trigger = RecheckTrigger.MESSAGE_RECHECK;
            triggerMap[1] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        recheckTriggerMap = triggerMap;
        // Ordinals 1, 3, 0 and 2 map to cases 1 to 4 in that order.
        int[] presenceMap = new int[PresenceStatus.values().length];
        try {
            presenceMap[1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PresenceStatus status = PresenceStatus.CONFIRMED_ABSENT;
            presenceMap[3] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PresenceStatus status = PresenceStatus.CONFIRMED_ABSENT;
            presenceMap[0] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            PresenceStatus status = PresenceStatus.CONFIRMED_ABSENT;
            presenceMap[2] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        // Ordinals 4, 5, 0, 1, 2 and 3 map to cases 1 to 6 in that order.
        int[] outcomeMap = new int[RecoveryOutcome.values().length];
        try {
            outcomeMap[4] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            RecoveryOutcome outcome = RecoveryOutcome.PRESERVE_MISMATCH;
            outcomeMap[5] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            RecoveryOutcome outcome = RecoveryOutcome.PRESERVE_MISMATCH;
            outcomeMap[0] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            RecoveryOutcome outcome = RecoveryOutcome.PRESERVE_MISMATCH;
            outcomeMap[1] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            RecoveryOutcome outcome = RecoveryOutcome.PRESERVE_MISMATCH;
            outcomeMap[2] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            RecoveryOutcome outcome = RecoveryOutcome.PRESERVE_MISMATCH;
            outcomeMap[3] = 6;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
