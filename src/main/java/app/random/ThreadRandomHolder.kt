/*
 * A thread's first get() builds its own Random, and later gets on that thread return the same one.
 */
package app.random

import java.util.Random

/**
 * Holds one Random per thread.
 */
internal class ThreadRandomHolder : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
