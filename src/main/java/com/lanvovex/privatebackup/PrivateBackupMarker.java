/*
 * An empty final class with no members, state or behavior.
 */
package com.lanvovex.privatebackup;

public final class PrivateBackupMarker {
}
