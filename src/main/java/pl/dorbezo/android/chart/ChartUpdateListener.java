/*
 * A callback interface with no-argument notifications, so implementers must look up any
 * changed state themselves.
 */
package pl.dorbezo.android.chart;

public interface ChartUpdateListener {

    void onDataChanged();

    void onSelectionCleared();

    void onUpdateStart();

    void onUpdateFinish();
}
