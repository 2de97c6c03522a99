/*
 * Holds single-character string codes in three groups: eight codes, two flags and three subflags.
 * The groups share values, so "1" alone does not say which group it came from.
 */
package com.valbetro.sale.impl;

public final class ActionCodes {

    public static final String CODE_1 = "1";

    public static final String CODE_2 = "2";

    public static final String CODE_3 = "3";

    public static final String CODE_4 = "4";

    public static final String CODE_5 = "5";

    public static final String CODE_6 = "6";

    public static final String CODE_7 = "7";

    public static final String CODE_8 = "8";

    public static final String FLAG_1 = "1";

    public static final String FLAG_0 = "0";

    public static final String SUBFLAG_1 = "1";

    public static final String SUBFLAG_2 = "2";

    public static final String SUBFLAG_3 = "3";


}
