/*
 * Enumerates the five status values a check can take, from None to Disabled.
 */
package com.lanvovex.privatebackup.b;

public enum CheckStatus {
    None,
    Checking,
    Waiting,
    Finished,
    Disabled
}
