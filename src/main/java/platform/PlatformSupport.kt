/*
 * One shared instance hands out a newly built RandomSource on every defaultGenerator() call.
 */
package platform

import app.random.IntGenerator
import app.random.RandomSource

class PlatformSupport {
    fun defaultGenerator(): IntGenerator = RandomSource()

    companion object {
        val instance = PlatformSupport()
    }
}
