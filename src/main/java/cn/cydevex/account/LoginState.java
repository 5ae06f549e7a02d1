/*
 * Login states posted through the EventBus; logout posts kLoggedOut.
 */
package cn.cydevex.account;

public enum LoginState {

    kLoggedOut,
}
