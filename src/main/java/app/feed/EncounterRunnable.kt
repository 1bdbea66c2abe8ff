package app.feed

/**
 * End action of the encounter greet pulse (SollatixCallback, kind 1): the greet button scales back
 * to its normal size over the same 110 ms.
 */
internal class EncounterRunnable(private val controller: EncounterController, private val kind: Int) : Runnable {
    override fun run() {
        controller.binding.greetButton.animate().scaleX(1f).scaleY(1f).setDuration(110L).start()
    }
}
