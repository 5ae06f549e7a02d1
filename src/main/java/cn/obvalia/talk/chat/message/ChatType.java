/*
 * Maps the integer chat type codes found in message JSON ("ctype") to enum values and names the
 * database table that holds each type's messages.
 */
package cn.obvalia.talk.chat.message;

import cn.cydevex.util.Logger;

public enum ChatType {
  kUnknown(-1),
  kSingleChat(1),
  kGroupChat(2),
  kMutexGroup(11),
  kDirectBroadcastGroup(21),
  kClassRoomGroup(22),
  kGroupControl(101),
  kGroupApply(1000),
  kComment(-10001),
  kDependablePushMessage(10001);

  private int value;

  private ChatType(int val) {
    this.value = val;
  }

  /**
   * Code 11 folds into kGroupChat and code 10002 into kDependablePushMessage, so fromValue(11)
   * never returns kMutexGroup. Unmatched codes give kUnknown.
   */
  public static ChatType fromValue(int val) {
    if (val == kMutexGroup.getValue()) {
      return kGroupChat;
    }

    for (ChatType t : ChatType.values()) {
      if (t.value == val) {
        return t;
      }
    }

    if (val == 10002) {
      return kDependablePushMessage;
    }

    return kUnknown;
  }

  public static boolean isNormalChat(ChatType type) {
    return type == kSingleChat || type == kGroupChat;
  }

  public int getValue() {
    return value;
  }

  /**
   * An empty name makes ChatMessage.persist skip storage. Unlisted types such as
   * kDependablePushMessage log a warning and use "invalid_chat_msg".
   */
  public String getTableName() {
    String tableName;
    switch (this) {
      case kSingleChat:
        tableName = "single_chat_msg";
        break;
      case kGroupChat:
        tableName = "group_chat_msg";
        break;
      case kClassRoomGroup:
      case kDirectBroadcastGroup:
      case kGroupControl:
      case kComment:
        tableName = "";
        break;
      default:
        Logger.warn("unhandled chat type when getTableName: " + this);
        tableName = "invalid_chat_msg";
        break;
    }
    return tableName;
  }
}
