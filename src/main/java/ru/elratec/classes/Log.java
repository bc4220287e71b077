/*
 * Static i, e, d, v and w calls take a tag and a message but have empty bodies, so nothing is
 * output.
 */
package ru.elratec.classes;

public class Log {

    public static void i(String Tag, String string) {
    }

    public static void e(String Tag, String string) {
    }

    public static void d(String Tag, String string) {
    }

    public static void v(String Tag, String string) {
    }

    public static void w(String Tag, String string) {
    }
}
