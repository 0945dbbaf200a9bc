/*
 * Stand-in for the cocos2d-x engine's JavaScript bridge: there is no script engine here, so each
 * statement handed to evalString is printed on a line of its own.
 */
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {
    public static final String PREFIX = "[evalString] ";

    public static int evalString(String value) {
        for (String statement : value.split("\r?\n")) {
            if (!statement.isEmpty()) {
                System.out.println(PREFIX + statement);
            }
        }
        return 0;
    }
}
