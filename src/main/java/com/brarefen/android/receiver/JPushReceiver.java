/*
 * Empty class with no members, fields or behaviour.
 */
package com.brarefen.android.receiver;

public class JPushReceiver {
}
