/*
 * A no-argument action that CallbackRegistry.dispatch runs on each dispatch.
 */
package cn.obvalia.talk.event;

public interface Callback {
    void execute();
}
