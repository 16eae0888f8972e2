/*
 * Lists the three alarm kinds; the scheduler maps each one to its own broadcast action.
 */
package com.lanvovex.privatebackup.util;

public enum ScheduleType {
    SCHEDULE_BACKUP, SCHEDULE_REMIND,EXPIRE_REMIND
}
