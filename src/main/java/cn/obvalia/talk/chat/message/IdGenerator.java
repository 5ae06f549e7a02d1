/*
 * Issues local message ids as the current second times 1000 plus a per-second counter. Example:
 * within second 1700 the ids run 1700000, 1700001, 1700002.
 */
package cn.obvalia.talk.chat.message;

/**
 * 本地聊天消息ID生成器
 */
class IdGenerator {
  private static IdGenerator instance;
  private long lastSecond = 0;
  private int sequence = 0;

  public static IdGenerator getInstance() {
    if (instance == null) {
      instance = new IdGenerator();
    }

    return instance;
  }

  public long nextId() {
    long second = System.currentTimeMillis() / 1000;
    if (second == lastSecond) {
      ++sequence;
    } else {
      lastSecond = second;
      sequence = 0;
    }

    return second * 1000 + sequence;
  }
}
