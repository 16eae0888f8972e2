/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package com.lanvovex.privatebackup.b;

public class EmptyHelper {

}
