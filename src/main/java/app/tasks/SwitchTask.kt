package app.tasks

/** A task posted to switch state; run by invoke. */
interface SwitchTask {
    operator fun invoke()
}
