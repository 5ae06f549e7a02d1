/*
 * Event kinds that RtcCallManager wraps in an EnumHolder and posts on the EventBus.
 */
package cn.obvalia.talk.call;

public enum CallEvent {
    kReceivedCall,
    kSessionUpdate,
    kSessionCloseFinish
}
