package app.coroutine

import kotlin.coroutines.CoroutineContext

/** A coroutine-context element that handles exceptions no coroutine caught; stored under [x_2.a]. */
interface y_2 : CoroutineContext.Element
