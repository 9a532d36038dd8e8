/*
 * A LinkedList whose addLast removes head elements until there is room, so with limit 3 holding a,
 * b, c, addLast(d) leaves b, c, d.
 */
package la.serendipity.thread_memorize_appender.internal;

import java.util.LinkedList;

/**
 * addLast時に上限を超えた先頭要素をevictするListです。
 */
public class EvictionList<T> extends LinkedList<T> {

  final int maxSize;

  /**
   * size が 0以下の場合は IllegalArgumentException が発生。
   */
  public EvictionList(int size) {
    if (size <= 0)
      throw new IllegalArgumentException("size <= 0");
    this.maxSize = size;
  }

  /**
   * {@inheritDoc}
   * 
   * @see java.util.LinkedList#addLast(java.lang.Object)
   */
  @Override
  public void addLast(T e) {
    while (size() >= maxSize) {
      pollFirst();
    }
    super.addLast(e);
  }

}
