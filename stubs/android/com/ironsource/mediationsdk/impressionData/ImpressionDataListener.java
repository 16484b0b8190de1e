// Stand-in for com.ironsource.mediationsdk.impressionData.ImpressionDataListener of the ironSource
// mediation SDK (not served here).
package com.ironsource.mediationsdk.impressionData;

public interface ImpressionDataListener {
    void onImpressionSuccess(ImpressionData impressionData);
}
