/*
 * Declares one permission name as a string constant in a nested static class.
 */
package com.calvezo;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.calvezo.permission.JPUSH_MESSAGE";
    }
}
