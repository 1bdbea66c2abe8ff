/*
 * Pairs an ExceptionReporter binding with the image slot it fills.
 */
package app.feed

import app.util3.ExceptionReporter

data class HomeCard(val binding: ExceptionReporter, val slot: HomeImageSlot)
