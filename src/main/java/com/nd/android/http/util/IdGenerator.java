/*
 * Hands out IDs from one shared counter through a lazily made singleton.
 */
package com.nd.android.http.util;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
  /*
   * 通过 getInstance() 方法来获取IdGenerator的一个实例，这是一个能动态生成正整数ID的单例。
   * nextId() 则是能生成一个新的ID，达到65535后从100重新开始。
   */
  private static IdGenerator instance;
  private static AtomicInteger counter = new AtomicInteger(100);

  public synchronized static IdGenerator getInstance() {
    if (instance == null) {
      instance = new IdGenerator();
    }
    return instance;
  }

  public synchronized int nextId() {
    // IDs run 100, 101, and so on; 65535 is never returned.
    int id = counter.getAndIncrement();
    if (id >= 65535) {
      // Replacing the counter restarts the sequence, so the call returns 100.
      counter = new AtomicInteger(100);
      id = counter.getAndIncrement();
    }
    return id;
  }

}
