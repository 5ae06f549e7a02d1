/*
 * Holds the event value that makes each BaseActivity registered on the bus finish itself.
 */
package cn.obvalia.talk.ui.base

enum class BaseEvent {
    kDestroyAllActivities
}
