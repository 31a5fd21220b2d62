/*
 * Applies an enabled or disabled look to the button held by a
 * SettingNaviController.PasswordLengthWatcher. The state is fixed at construction, and run() sets
 * enabled, background colour and text colour together.
 */
package app.dialog;

import android.widget.Button;

import jp.co.belviren.NasNavigator.R;

/**
 * ボタンの有効/無効を切り替える (0: 無効, それ以外: 有効)
 */
public final class ButtonStateUpdater implements Runnable {
    public final int state;
    public final SettingNaviController.PasswordLengthWatcher viewHolder;

    public ButtonStateUpdater(SettingNaviController.PasswordLengthWatcher viewHolder, int state) {
        this.state = state;
        this.viewHolder = viewHolder;
    }

    @Override
    public final void run() {
        // Only 0 disables the button; any other value, such as 1 or -1, enables it. Colours are
        // resolved through the watcher's outer controller's activity.
        switch (state) {
            case 0:
                viewHolder.button.setEnabled(false);
                viewHolder.button.setBackgroundColor(this.viewHolder.outer.activity.getColor(R.color.buttonBackground_disenable));
                viewHolder.button.setTextColor(this.viewHolder.outer.activity.getColor(R.color.buttonText_disenable));
                break;
            default:
                viewHolder.button.setEnabled(true);
                viewHolder.button.setBackgroundColor(this.viewHolder.outer.activity.getColor(R.color.button_background));
                viewHolder.button.setTextColor(this.viewHolder.outer.activity.getColor(R.color.md_theme_onSurface));
                break;
        }
    }
}
