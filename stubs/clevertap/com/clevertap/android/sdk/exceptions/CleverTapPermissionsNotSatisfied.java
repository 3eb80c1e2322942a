// Stand-in for CleverTap's CleverTapPermissionsNotSatisfied: a needed permission is missing (the stand-in never throws it).
package com.clevertap.android.sdk.exceptions;

public class CleverTapPermissionsNotSatisfied extends Exception {
}
