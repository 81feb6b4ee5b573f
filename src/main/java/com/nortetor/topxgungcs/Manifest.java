/*
 * Declares the name of one app-specific permission as a constant.
 */
package com.nortetor.topxgungcs;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.nortetor.topxgungcs.permission.JPUSH_MESSAGE";
    }
}
