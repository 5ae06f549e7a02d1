/*
 * Callback that receives one long id as its result.
 */
package cn.obvalia.talk.chat.message;

public interface IdCallback {
    void onResult(long id);
}
