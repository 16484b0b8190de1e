// Stand-in for com.ironsource.mediationsdk.impressionData.ImpressionData of the ironSource mediation
// SDK (not served here): one shown ad, named by its ad unit.
package com.ironsource.mediationsdk.impressionData;

public class ImpressionData {
    private final String adUnit;

    public ImpressionData(String adUnit) {
        this.adUnit = adUnit;
    }

    @Override
    public String toString() {
        return "adUnit: " + adUnit;
    }
}
