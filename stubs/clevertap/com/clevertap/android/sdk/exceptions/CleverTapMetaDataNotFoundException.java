// Stand-in for CleverTap's CleverTapMetaDataNotFoundException: the account settings are missing (the stand-in never throws it).
package com.clevertap.android.sdk.exceptions;

public class CleverTapMetaDataNotFoundException extends Exception {
}
