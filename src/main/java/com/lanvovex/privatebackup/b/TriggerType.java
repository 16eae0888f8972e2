/*
 * Tells whether a task was started on demand, by a schedule, or in an unknown way.
 */
package com.lanvovex.privatebackup.b;

public enum TriggerType {
    OnDemand,
    Schedule,
    Unknown;
}
