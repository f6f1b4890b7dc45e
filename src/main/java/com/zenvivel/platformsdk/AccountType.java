/*
 * Fixed integer codes, 0 through 5, one per kind of login account, with 0 as the default.
 */
package com.zenvivel.platformsdk;

public class AccountType {
    public static final int Default = 0;
    public static final int Google = 1;
    public static final int Apple = 2;
    public static final int Facebook = 3;
    public static final int QQ = 4;
    public static final int WeiXin = 5;
}
