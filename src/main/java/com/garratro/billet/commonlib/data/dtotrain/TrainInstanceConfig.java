/*
 * Client configuration of the train service (fields/client_configuration/{key}); params.
 * trainsAvailable is the number of days ahead open for booking, as text.
 */
package com.garratro.billet.commonlib.data.dtotrain;

public class TrainInstanceConfig {
    public String key;
    public Params params;

    public TrainInstanceConfig() {
    }

    public static class Params {
        public String trainsAvailable;
    }
}
