/*
 * Answers getRandom with whatever threadRandom.get() returns.
 */
package app.random

import java.util.Random

internal class RandomSource : RandomProvider() {
    private val threadRandom = ThreadRandomHolder()

    override fun getRandom(): Random = threadRandom.get()
}
