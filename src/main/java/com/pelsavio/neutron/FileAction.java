/*
 * Lists the kinds of change a file operation request can ask the server to make.
 */
package com.pelsavio.neutron;

public enum FileAction {
    CREATE, RENAME, DELETE, FORCE_DELETE, RESTORE, EMPTY, MODIFY_TIME
}
