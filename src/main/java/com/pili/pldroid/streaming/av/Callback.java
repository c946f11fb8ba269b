/*
 * A no-argument action that callers run through invoke.
 */
package com.pili.pldroid.streaming.av;

public interface Callback {
    void invoke();
}
