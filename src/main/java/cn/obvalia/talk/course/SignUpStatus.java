/*
 * Lists the sign-up states of a course class with their server integer codes.
 */
package cn.obvalia.talk.course;

public enum SignUpStatus {
    kSignUp(0),
    kSignUpSuccess(1),
    kSignUpFailed(2);

    SignUpStatus(int value) {
        mValue = value;
    }

    /**
     * Unmatched codes, such as 5, fall back to kSignUp.
     */
    public static SignUpStatus fromValue(int value) {
        for (SignUpStatus signUpStatus : SignUpStatus.values()) {
            if (signUpStatus.mValue == value) {
                return signUpStatus;
            }
        }
        return kSignUp;
    }

    private int mValue;
}
