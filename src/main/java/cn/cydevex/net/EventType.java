/*
 * Event kinds; kEventAuthFail is the single constant declared.
 */
package cn.cydevex.net;

public enum EventType {
    kEventAuthFail;
}
