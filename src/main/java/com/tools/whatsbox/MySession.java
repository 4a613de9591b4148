/*
 * Process-wide static fields holding a Post, a Trick, a login flag and a click count.
 */
package com.tools.whatsbox;

public class MySession {
    public static Post post;
    public static boolean loggedIn;
    public static Trick trick;
    public static int clickCounts;
}
