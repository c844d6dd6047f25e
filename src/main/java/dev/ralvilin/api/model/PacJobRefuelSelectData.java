/*
 * Gson fills both lists from one select-data reply; they feed the gas station and refuel phase
 * spinner adapters.
 */
package dev.ralvilin.api.model;

import java.util.List;

/**
 * The choices of the refuel editor's two spinners, fetched in one call.
 */
public class PacJobRefuelSelectData {
    /**
     * Null if the reply leaves out the key.
     */
    private List<PacJobGasStation> pacJobGasStationList;
    private List<PacJobRefuelPhase> pacJobRefuelPhaseList;

    public List<PacJobGasStation> getPacJobGasStationList() {
        return pacJobGasStationList;
    }

    public List<PacJobRefuelPhase> getPacJobRefuelPhaseList() {
        return pacJobRefuelPhaseList;
    }
}
