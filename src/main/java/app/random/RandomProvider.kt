/*
 * Subclasses choose the Random, and getRandom() is asked again on every draw, so each draw may use
 * a different Random.
 */
package app.random

import java.util.Random

/**
 * An IntGenerator that draws each int from the Random that getRandom() hands out.
 */
internal abstract class RandomProvider : IntGenerator() {
    abstract fun getRandom(): Random

    override fun nextInt(): Int = getRandom().nextInt()
}
