/*
 * Checked exception type with no added state or messages.
 */
package com.pelsavio.neutron.exception;

public class BaseException extends Exception {
}
