/*
 * Keeps logback events per thread: append stores an event only when its thread name fully matches
 * the configured regex, in that thread's list capped at 1024 entries, and drops later events.
 * getMemorized copies the calling thread's list under its lock, and remove discards the list so
 * the next access starts empty.
 */
package la.serendipity;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import la.serendipity.thread_memorize_appender.internal.EvictionList;

import lombok.NonNull;

/**
 * Logbackのログを特定のスレッドに絞って、記憶するAppenderです。 <br>
 * ログはスレッドごとに最大1024件記憶し、それ以上のログは記憶せずに破棄します。
 */
public class ThreadMemoryzeAppender extends UnsynchronizedAppenderBase<Object> {
  private static final int MEMORY_SIZE = 1024;
  /**
   * Being inheritable, a thread started after its parent first touched this list gets the same
   * list object, so every access locks on the list.
   */
  private static final ThreadLocal<EvictionList<LoggingEvent>> THREAD_LOCAL =
      new InheritableThreadLocal<EvictionList<LoggingEvent>>() {

        @Override
        protected EvictionList<LoggingEvent> initialValue() {
          return new EvictionList<LoggingEvent>(MEMORY_SIZE);
        }
      };

  @NonNull
  PatternLayoutEncoder encoder = new PatternLayoutEncoder();

  @NonNull
  Pattern targetThreadPattern = Pattern.compile(".*");

  /**
   * 対象とするスレッド名を正規表現で設定します。
   * 
   * @param targetThreadRegex 対象とするスレッド名の正規表現
   */
  public void setTargetThread(String targetThreadRegex) {
    // The pattern must match the whole thread name; an invalid regex throws PatternSyntaxException
    // and leaves the previous pattern in place.
    this.targetThreadPattern = Pattern.compile(targetThreadRegex);
  }

  /**
   * このスレッドで記憶されたログのリストを取得します。
   * 
   * @return このスレッドで記憶されたログのリスト
   */
  public static List<LoggingEvent> getMemorized() {
    EvictionList<LoggingEvent> memory = THREAD_LOCAL.get();
    synchronized (memory) {
      // A snapshot copy, so callers can iterate it without the lock and later appends do not show
      // up in it.
      return new ArrayList<LoggingEvent>(memory);
    }
  }

  /**
   * このスレッドに記憶されたログを廃棄します。
   */
  public static void remove() {
    THREAD_LOCAL.remove();
  }

  /**
   * {@inheritDoc} <br>
   * first 1024 elements per thread is effected, others are dropped.
   */
  @Override
  protected void append(Object eventObject) {
    LoggingEvent loggingEvent = (LoggingEvent) eventObject;
    if (!targetThreadPattern.matcher(loggingEvent.getThreadName()).matches()) {
      return;
    }
    EvictionList<LoggingEvent> memory = THREAD_LOCAL.get();
    synchronized (memory) {
      // Check and add share one lock so the size never passes MEMORY_SIZE; with 1024 stored, the
      // 1025th event is discarded and the oldest is kept.
      if (memory.size() >= MEMORY_SIZE) {
        // ignore rather than evict here.
        return;
      }
      memory.add(loggingEvent);
    }
  }

  /**
   * 
   * @param encoder the {@link PatternLayoutEncoder} held by this appender.
   */
  public void setEncoder(@NonNull PatternLayoutEncoder encoder) {
    this.encoder = encoder;
  }

  /**
   * @return {@link PatternLayoutEncoder} held by this appender.
   */
  @NonNull
  public PatternLayoutEncoder getEncoder() {
    return encoder;
  }

  /**
   * 現在の対象のスレッド名の正規表現を取得します。
   * 
   * @return 対象とするスレッド名の正規表現パターン。
   */
  @NonNull
  public Pattern getTargetThreadPattern() {
    return targetThreadPattern;
  }

}
