package com.pelsavio.neutron.model;

/**
 * Each implementation chooses its own required fields in isValid.
 */
public interface Validatable {
    /** Returns true when a required value is missing. */
    boolean isValid();
}
