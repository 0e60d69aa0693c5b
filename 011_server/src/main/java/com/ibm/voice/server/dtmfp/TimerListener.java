/*
 * Callbacks that run when a no-input timer or a DTMF timer fires.
 */
package com.ibm.voice.server.dtmfp;

interface TimerListener {
    void noInputTimerFired();
    void dtmfTimerFired();
};
