/*
 * Event tags for the orders screen: kDelete removes an order, and kCommit reloads the list.
 */
package cn.obvalia.talk.ui.my.order;

public enum OrderListEvent {
    kDelete, kCommit;
}
