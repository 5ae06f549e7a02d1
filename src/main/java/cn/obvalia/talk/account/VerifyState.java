/*
 * Maps the user's verification status to the integer codes 0, 1 and 2 used in JSON, via fromValue.
 */
package cn.obvalia.talk.account;

/**
 * 用户的认证状态
 */
public enum VerifyState {
    /**
     * 认证中
     */
    kVerifying(0),

    /**
     * 认证成功
     */
    kVerifyPass(1),

    /**
     * 认证失败
     */
    kVerifyFailed(2);

    private int value;

    VerifyState(int value) {
        this.value = value;
    }

    /**
     * 从int值解析
     *
     * @param value 包含认证状态的int 传递
     * @return 对应的认证状态
     */
    public static VerifyState fromValue(int value) {
        // Unknown codes fall back to kVerifying, e.g. fromValue(5) returns kVerifying rather than
        // null.
        VerifyState verifyState = kVerifying;
        for (VerifyState state : VerifyState.values()) {
            if (state.value == value) {
                verifyState = state;
                break;
            }
        }

        return verifyState;
    }
}
