/*
 * Mutable holder for account credentials and profile fields; gender defaults to -1 rather than
 * zero.
 */
package cn.cydevex.account;

public class AccountInfo {

    public int category;
    public String area;
    public String phone;
    public String password;
    public String code;
    public String sessionToken;
    public int gender = -1;

}
