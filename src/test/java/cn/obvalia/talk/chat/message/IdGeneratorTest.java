/*
 * Draws 200 ids from one IdGenerator, requiring each to exceed the one before and never repeat,
 * and requiring the last id divided by 1000 to stay at or below currentTimeMillis divided by 1000.
 */
package cn.obvalia.talk.chat.message;

import org.junit.Test;

import java.util.HashSet;

import static org.junit.Assert.assertTrue;

public class IdGeneratorTest {
    @Test
    public void idsAreUniqueAndRising() {
        IdGenerator generator = new IdGenerator();
        HashSet<Long> ids = new HashSet<>();
        // Starting at 0 also requires the first id to be positive.
        long last = 0;
        for (int i = 0; i < 200; i++) {
            long id = generator.nextId();
            assertTrue(id > last);
            assertTrue(ids.add(id));
            last = id;
        }
        assertTrue(last / 1000 <= System.currentTimeMillis() / 1000);
    }
}
