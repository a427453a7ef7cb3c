/*
 * Holds the app-specific C2D_MESSAGE permission name as a constant that Java code can use.
 */
package com.valsaren.sharkgame;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valsaren.sharkgame.permission.C2D_MESSAGE";
    }
}
