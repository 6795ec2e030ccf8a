/*
 * Defines an integer source whose companion forwards nextInt to a generator obtained once from
 * PlatformSupport.
 */
package app.random

import platform.PlatformSupport
import java.io.Serializable

public abstract class IntGenerator {
    public abstract fun nextInt(): Int

    public companion object FallbackGenerator : IntGenerator(), Serializable {
        private val shared: IntGenerator = PlatformSupport.instance.defaultGenerator()

        override fun nextInt(): Int {
            return shared.nextInt()
        }
    }
}
