/*
 * Enumerates the next actions a task can take, from Continue to Unknown.
 */
package com.lanvovex.privatebackup.b;

public enum ContinueAction {
    Continue,
    Pause,
    Stop,
    CategoryContinue,
    Unknown
}
