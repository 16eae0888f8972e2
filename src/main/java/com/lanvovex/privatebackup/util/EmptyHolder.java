/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.lanvovex.privatebackup.util;

class EmptyHolder {
}
