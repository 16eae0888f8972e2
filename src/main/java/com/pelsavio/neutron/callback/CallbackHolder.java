/*
 * Pairs a result callback with a progress listener so both travel as one Callback.
 */
package com.pelsavio.neutron.callback;

public class CallbackHolder implements Callback {
    public final ResultCallback callback;
    public final ProgressListener progress;

    public CallbackHolder(ResultCallback callback, ProgressListener progress) {
        this.callback = callback;
        this.progress = progress;
    }
}
