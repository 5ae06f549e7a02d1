/*
 * Outcomes of target operations, posted on the event bus inside an EnumHolder.
 */
package cn.obvalia.talk.ui.target;

public enum TargetEvent {

    kCreateTargetSuccess, kDeleteTargetSuccess, kChangeTargetSuccess;
}
