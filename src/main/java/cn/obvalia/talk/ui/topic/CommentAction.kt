/*
 * Event values for comment actions; the topic header posts kStartComment through EventBus.
 */
package cn.obvalia.talk.ui.topic

enum class CommentAction {
    kStartComment,
    kDeleteComment
}
