/*
 * Exposes two custom permission name strings as constants in the nested permission class, so code
 * can use them by field name.
 */
package com.brarefen.android;

public final class Manifest {
  public static final class permission {
    public static final String android="getui.permission.GetuiService.com.brarefen.android";
    public static final String JPUSH_MESSAGE="com.brarefen.android.permission.JPUSH_MESSAGE";
  }
}
