/*
 * Enumerates three animation states: ready, running and paused.
 */
package com.calroren.paintbynumber;

enum AnimateState {

    asReady,
    asRunning,
    asPause
}
