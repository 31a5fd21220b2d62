/*
 * Callbacks: one gets the loaded NAS drive config and EI strings with flags saying which changed;
 * one carries no data.
 */
package app.update;

import nas.settings.EIStringsLoader;
import nas.settings.NasDriveConfigReader;

/**
 * 설정 업데이트 결과를 받기위한 callback
 */
public interface PreferenceObserver {
    void onNasDataUpdated(NasDriveConfigReader nasDriveConfig, EIStringsLoader eiStrings,
                  boolean nasDriveUpdated, boolean eiStringsUpdated);

    void onDetectStateChanged();
}
