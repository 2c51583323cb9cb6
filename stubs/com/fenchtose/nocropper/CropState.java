/*
 * A stand-in for NoCropper's CropState (com.fenchtose.nocropper), not the real library: the
 * outcome of a crop request.
 */
package com.fenchtose.nocropper;

public enum CropState {
    SUCCESS,
    FAILURE_GESTURE_IN_PROCESS
}
