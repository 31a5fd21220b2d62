/*
 * When run, gives the holder's target button an enabled or a disabled look. setEnabled is always
 * paired with matching background and text colours read from the holder's activity, so the
 * button's state and appearance change together.
 */
package app.dialog;

import android.widget.Button;

import jp.co.belviren.NasNavigator.R;

/**
 * ボタンの有効状態を設定する。
 */
public final class ButtonStateRunnable implements Runnable {
    public final int state;
    public final SettingNaviWizardController.ButtonStateHolder holder;

    public ButtonStateRunnable(SettingNaviWizardController.ButtonStateHolder holder, int state) {
        this.state = state;
        this.holder = holder;
    }

    @Override
    public void run() {
        // Only 0 disables the button; any other value, such as 1 or -1, takes the default branch
        // and enables it with the normal colours.
        switch (state) {
            case 0:
                holder.target.setEnabled(false);
                holder.target.setBackgroundColor(holder.controller.activity.getColor(R.color.buttonBackground_disenable));
                holder.target.setTextColor(holder.controller.activity.getColor(R.color.buttonText_disenable));
                break;
            default:
                holder.target.setEnabled(true);
                holder.target.setBackgroundColor(holder.controller.activity.getColor(R.color.button_background));
                holder.target.setTextColor(holder.controller.activity.getColor(R.color.md_theme_onSurface));
                break;
        }
    }
}
