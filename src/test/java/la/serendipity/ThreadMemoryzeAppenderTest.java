/*
 * Tests the memorizing appender by running logging code on freshly started, named threads and
 * checking what each thread reads back through getMemorized. A helper starts each task on its own
 * thread and blocks until it returns, so every read of a thread's list happens inside that thread
 * and only the returned snapshot leaves it. The cases cover the configured pattern and encoder,
 * lists kept per thread, a cap of 1024 events, copying on read, a child thread sharing its
 * parent's list until remove, and concurrent logging into one shared list.
 */
package la.serendipity;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static la.serendipity.ThreadMemoryzeAppender.getMemorized;
import static la.serendipity.ThreadMemoryzeAppender.remove;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ch.qos.logback.classic.spi.LoggingEvent;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the appender as logback-test.xml attaches it: to threads named "worker-...".
 */
public class ThreadMemoryzeAppenderTest {
  private static final Logger LOG = LoggerFactory.getLogger(ThreadMemoryzeAppenderTest.class);

  /** Runs the task on a new thread of that name and returns its result. */
  private static <T> T on(String threadName, Callable<T> task) throws Exception {
    // The FutureTask is both the thread's Runnable and the result holder; get() waits for the
    // thread to finish and rethrows a failed assertion wrapped in an ExecutionException.
    FutureTask<T> future = new FutureTask<T>(task);
    new Thread(future, threadName).start();
    return future.get();
  }

  /**
   * Called only from inside a task, where the calling thread's own events are visible.
   */
  private static List<String> memorizedMessages() {
    return getMemorized().stream().map(LoggingEvent::getFormattedMessage)
        .collect(Collectors.toList());
  }

  @Test
  public void configurationReachesTheAppender() throws Exception {
    // The appender is looked up by its configured name "MEMORY"; the cast below fails if the
    // configuration attaches something else under that name.
    Object attached = ((ch.qos.logback.classic.Logger) LoggerFactory
        .getLogger(Logger.ROOT_LOGGER_NAME)).getAppender("MEMORY");
    ThreadMemoryzeAppender appender = (ThreadMemoryzeAppender) attached;
    assertEquals("worker-.*", appender.getTargetThreadPattern().pattern());
    LoggingEvent event = on("worker-format", () -> {
      LOG.info("hello {}", 1);
      // The thread is new, so index 0 is the "hello 1" event.
      return getMemorized().get(0);
    });
    assertEquals("worker-format INFO hello 1",
        new String(appender.getEncoder().encode(event), StandardCharsets.UTF_8));
    // The unbalanced group must fail inside setTargetThread itself, so the setter compiles the
    // pattern.
    assertThrows(PatternSyntaxException.class, () -> appender.setTargetThread("worker-("));
  }

  @Test
  public void memorizesMatchingThreadsEachInItsOwnList() throws Exception {
    Callable<List<String>> logTwice = () -> {
      LOG.info("a");
      LOG.warn("b");
      return memorizedMessages();
    };
    // The same callable on a second matching name still yields exactly two messages, so worker-2
    // starts with an empty list rather than seeing worker-1's events.
    assertEquals(asList("a", "b"), on("worker-1", logTwice));
    assertEquals(asList("a", "b"), on("worker-2", logTwice));
    // "other" does not match worker-.*, so nothing is kept.
    assertEquals(emptyList(), on("other", logTwice));
  }

  @Test
  public void keepsTheFirst1024AndDropsLaterEvents() throws Exception {
    List<String> kept = on("worker-cap", () -> {
      // 1030 is six past the cap; the checks below show the first 1024 survive and messages 1024
      // to 1029 are dropped.
      for (int i = 0; i < 1030; i++) {
        LOG.info("{}", i);
      }
      return memorizedMessages();
    });
    assertEquals(1024, kept.size());
    assertEquals("0", kept.get(0));
    assertEquals("1023", kept.get(1023));
  }

  @Test
  public void getMemorizedHandsOutACopy() throws Exception {
    List<LoggingEvent> handedOut = on("worker-copy", () -> {
      LOG.info("a");
      List<LoggingEvent> copy = getMemorized();
      LOG.info("b");
      return copy;
    });
    // The snapshot taken after "a" stays at size 1 even though "b" is logged before it is
    // returned.
    assertEquals(1, handedOut.size());
  }

  @Test
  public void childThreadLogsIntoItsParentsListUntilRemove() throws Exception {
    List<String> parentMessages = on("worker-parent", () -> {
      LOG.info("parent");
      List<String> childMessages = on("worker-child", () -> {
        LOG.info("child");
        // After remove, "child alone" starts a new list for the child and does not reach the
        // parent's list, which holds only "parent" and "child".
        remove();
        LOG.info("child alone");
        return memorizedMessages();
      });
      assertEquals(asList("child alone"), childMessages);
      return memorizedMessages();
    });
    assertEquals(asList("parent", "child"), parentMessages);
  }

  @Test
  public void parentAndChildLogTogetherIntoOneList() throws Exception {
    // The barrier of two makes parent and child begin their 500-event loops together, so their
    // appends overlap.
    CyclicBarrier start = new CyclicBarrier(2);
    Callable<Object> log500 = () -> {
      start.await();
      for (int i = 0; i < 500; i++) {
        LOG.info("{}", i);
      }
      return null;
    };
    for (int round = 0; round < 20; round++) {
      // 1 + 500 + 500 = 1001, below the cap, so any event lost in concurrent appends shows as a
      // smaller count; twenty rounds repeat the race.
      assertEquals(1001, (int) on("worker-shared", () -> {
        LOG.info("parent");
        FutureTask<Object> child = new FutureTask<Object>(log500);
        new Thread(child, "worker-child").start();
        log500.call();
        // Waiting for the child before reading the size ensures all of its 500 events are counted.
        child.get();
        return getMemorized().size();
      }));
    }
  }
}
