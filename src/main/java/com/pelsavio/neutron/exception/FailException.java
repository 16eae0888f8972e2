/*
 * Checked exception whose no-argument form carries a fixed short message.
 */
package com.pelsavio.neutron.exception;

public class FailException extends Exception {
	public FailException() {
        super(" fail.");
    }

    public FailException(String msg) {
        super(msg);
    }
}
