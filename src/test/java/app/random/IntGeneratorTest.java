/*
 * Checks that the platform's default generator is a RandomSource and that the fallback generator
 * gives varied ints. It also checks that a RandomSource returns the same Random on one thread and
 * a different Random on another.
 */
package app.random;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import platform.PlatformSupport;

public class IntGeneratorTest {
    @Test
    public void nextIntDrawsFromARandomPerThread() throws Exception {
        assertTrue(PlatformSupport.Companion.getInstance().defaultGenerator() instanceof RandomSource);
        Set<Integer> drawn = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            drawn.add(IntGenerator.FallbackGenerator.nextInt());
        }
        // Twenty equal ints in a row would be an extreme coincidence, so at least two distinct
        // values are expected.
        assertTrue(drawn.size() > 1);

        RandomSource source = new RandomSource();
        AtomicReference<Random> other = new AtomicReference<>();
        Thread thread = new Thread(() -> other.set(source.getRandom()));
        thread.start();
        // join waits for the other thread, so its Random is stored before it is read below.
        thread.join();
        assertSame(source.getRandom(), source.getRandom());
        assertNotSame(source.getRandom(), other.get());
    }
}
