/*
 * Callbacks a PreferenceUpdateController sends its observer: one when a check starts, and one at
 * the end carrying the resulting preference, error strings, and success and updated flags.
 */
package jp.co.belviren.NasNavigator.PreferenceUpdate;

import jp.co.belviren.NasNavigator.Preference.NASErrorStrings;
import jp.co.belviren.NasNavigator.Preference.NasDrivePreference;

/**
 * {@link PreferenceUpdateController}からのコールバック
 */
public interface NasPUControllerObserver {
    void preferenceUpdateControllerDidStartCheck(PreferenceUpdateController ctrl);
    void preferenceUpdateControllerDidFinishWithPreference(PreferenceUpdateController ctrl, NasDrivePreference prefs
            , NASErrorStrings errorStrings, boolean bSucceed, boolean bUpdated);
}
