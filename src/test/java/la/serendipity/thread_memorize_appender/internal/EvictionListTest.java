/*
 * Checks that an EvictionList of capacity 3 drops its oldest element when a fourth is appended,
 * and that a capacity of zero is rejected.
 */
package la.serendipity.thread_memorize_appender.internal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class EvictionListTest {

  @Test
  public void addLastPastSizeDropsTheOldestAndSizeMustBePositive() {
    EvictionList<String> list = new EvictionList<String>(3);
    for (String element : asList("a", "b", "c", "d")) {
      list.addLast(element);
    }
    assertEquals(asList("b", "c", "d"), list);
    assertThrows(IllegalArgumentException.class, () -> new EvictionList<String>(0));
  }
}
