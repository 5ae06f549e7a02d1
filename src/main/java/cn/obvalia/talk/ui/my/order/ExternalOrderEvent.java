/*
 * Event tags posted after an external order is cancelled or completed.
 */
package cn.obvalia.talk.ui.my.order;

public enum ExternalOrderEvent {
    kCancelOrder, kCompleteOrder;
}
