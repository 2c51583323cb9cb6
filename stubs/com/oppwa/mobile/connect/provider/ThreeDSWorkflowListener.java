// A stand-in for the HyperPay/OPPWA mobile SDK (not the real library): asks the app for the activity
// that shows a 3-D Secure challenge.
package com.oppwa.mobile.connect.provider;

import android.app.Activity;

public interface ThreeDSWorkflowListener {
    Activity onThreeDSChallengeRequired();
}
