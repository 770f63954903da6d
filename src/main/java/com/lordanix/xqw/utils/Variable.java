/*
 * Holds global screen width, height and density, all zero until assigned.
 */
package com.lordanix.xqw.utils;

public class Variable {
    public static final class Screen {
        public static int SCREEN_WIDTH = 0;
        public static int SCREEN_HEIGHT = 0;
        public static float DENSITY = 0f;
    }
}
