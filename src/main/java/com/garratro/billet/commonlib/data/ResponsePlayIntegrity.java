/*
 * The verdicts of a decoded Play Integrity token: app recognition, account licensing and the
 * device recognition labels. The getters answer empty text or an empty list for a missing part.
 */
package com.garratro.billet.commonlib.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResponsePlayIntegrity {
    public AppVerdict app;
    public AccountVerdict account;
    public DeviceVerdict device;

    public ResponsePlayIntegrity() {
    }

    public String getApp() {
        return app == null || app.verdict == null ? "" : app.verdict;
    }

    public String getAcc() {
        return account == null || account.verdict == null ? "" : account.verdict;
    }

    public List<String> getDevice() {
        if (device == null || device.verdicts == null) {
            return new ArrayList<>();
        }
        return Arrays.asList(device.verdicts);
    }

    public static class AppVerdict {
        public String verdict;
    }

    public static class AccountVerdict {
        public String verdict;
    }

    public static class DeviceVerdict {
        public String[] verdicts;
    }
}
