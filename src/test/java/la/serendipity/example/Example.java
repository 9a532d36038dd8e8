/*
 * Logs each command-line argument first on a thread named worker-1 and then on one named other,
 * printing the memorized events before and after remove(). Each thread is joined before the next
 * starts, so their output never interleaves.
 */
package la.serendipity.example;

import la.serendipity.ThreadMemoryzeAppender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs its arguments on "worker-1", which logback-test.xml targets, and on "other". */
public class Example {
  private static final Logger LOG = LoggerFactory.getLogger(Example.class);

  public static void main(String[] args) throws InterruptedException {
    for (String name : new String[] {"worker-1", "other"}) {
      Thread thread = new Thread(() -> {
        for (String message : args) {
          LOG.info(message);
        }
        System.out.println(name + " memorized: " + ThreadMemoryzeAppender.getMemorized());
        ThreadMemoryzeAppender.remove();
        System.out.println(name + " after remove(): " + ThreadMemoryzeAppender.getMemorized());
      }, name);
      thread.start();
      thread.join();
    }
  }
}
