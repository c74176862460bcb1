/*
 * Declares permission name strings as constants in a nested permission class, for code that checks
 * or requests those permissions.
 */
package com.daltavex.sns;

public final class Manifest {
	
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
        public static final String JPUSH_MESSAGE = "com.daltavex.sns.permission.JPUSH_MESSAGE";
        public static final String sns = "getui.permission.GetuiService.com.daltavex.sns";
    }
}
