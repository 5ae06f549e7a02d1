/*
 * Lists the integer message type codes carried as "mtype" in message JSON and maps codes back to
 * enum values. isCommentType marks the ones handled as comments.
 */
package cn.obvalia.talk.chat.message;

public enum MessageType {
  kUnknown(-1),
  kText(1),
  kPicture(2),
  kVoice(3),
  kShareGroup(4),
  kCheckInMessage(5),
  kShareTeacher(6),
  kShareCheckInGroup(7),
  kPalFishLink(8),
  kTransfer(9),
  kSharePodcast(10),
  kRecommendPodcast(11),
  kShareCourseOld(12),
  kShareCourse(13),
  kShareNote(14),
  kShareBanner(15),
  kPalFishCard(16),
  kCheckInShare(17),
  kDirectBroadcastingShare(18),
  kShareCourseSpecial(19),
  kShareCourseCategory(20),
  kShareAlbum(21),
  kShareProgram(22),
  kShareOfficialCourse(23),
  kFlashCard(24),
  kShareCourseClass(25),
  kVoiceCall(101),
  kTip(102),
  kLiveCastAlert(103),
  kFollowedPodcastMessage(10001),
  kPodcastCommentMessage(10002),
  kNoteCommentMessage(10003),
  kProgramComment(10005),
  kDirectBroadcastingComment(10006),
  kCourseComment(10007),
  kFollowMessage(10008),
  kLikeMessage(10009),
  kFollowedPodcastMessagePictureBook(10010),
  kGeneralComment(10011),
  kBadgeGainMessage(20001),
  kCouponGainMessage(20002),
  kOfficialCourseLevelUpdate(20003),
  kPrepareLessonCommand(21001),
  kHangUpCallAlertMessage(20004),
  kGroupRemoveMember(1001),
  kGroupInfoChanged(1002),
  kGroupApplyMessage(1003),
  kStartDirectBroadcasting(1101),
  kStopDirectBroadcasting(1102),
  kMemberUpdate(1103),
  kKickedFromRoom(1104),
  kDirectBroadcastRoomInfoUpdate(1105),
  kDirectBroadcastingNewQuestion(1106),
  kDirectBroadcastingAnswerQuestion(1107),
  kDirectBroadcastingCloseQuestion(1108),
  kMultiRoomInfoUpdate(1201),
  kMultiRoomAddStar(1202),
  kReadingProductShare(1000001),
  kReadingProductNew(1000002),
  kReadingProductLike(1000003),
  kReadingInviteFriends(1000004),;


  /**
   * Each constant has a distinct code, so the loop in fromValue finds at most one match.
   */
  private int value;

  private MessageType(int val) {
    this.value = val;
  }

  /**
   * Code 10010 folds into kFollowedPodcastMessage, so kFollowedPodcastMessagePictureBook is never
   * returned. Unmatched codes, including 0 from a missing mtype, give kUnknown, which makes
   * ChatMessage.getDisplayContent return the "unsup" text.
   */
  public static MessageType fromValue(int val) {
    if (val == kFollowedPodcastMessagePictureBook.getValue()){
      return kFollowedPodcastMessage;
    } else {
      for (MessageType t : MessageType.values()) {
        if (t.value == val) {
          return t;
        }
      }
    }
    return kUnknown;
  }

  /**
   * Messages of these types get chatId -10002 when they have no chat_id, and MessageNotifier adds
   * them to the comment chat entry. kFollowedPodcastMessage is not one of them.
   */
  public static boolean isCommentType(MessageType value) {
    return value == kPodcastCommentMessage || value == kNoteCommentMessage ||
        value == kProgramComment || value == kDirectBroadcastingComment ||
        value == kCourseComment || value == kFollowMessage || value == kLikeMessage ||
        value == kGeneralComment;
  }

  public int getValue() {
    return value;
  }
}
