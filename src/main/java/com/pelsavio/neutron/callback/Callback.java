package com.pelsavio.neutron.callback;

/**
 * Marker interface for callback objects.
 */
public interface Callback {
}
