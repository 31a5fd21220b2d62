/*
 * Runs a password check on its own thread by delegating to the confirm implementation chosen in
 * the constructor. run executes that implementation and getStatus returns its checkPassword
 * result. Both methods reread apiVersion, so it must not change after construction, or the call
 * reaches the null field.
 */
package app.data;

import app.dialog.NasSettings;

import app.http.PasswordConfirmThread;

import app.http2.PasswordConfirmTask;

/**
 * Wraps one of two password-confirm implementations, chosen once by settings.apiVersion; only the
 * matching field is ever set, the other stays null.
 */
public final class WebaxsWorker extends Thread {
    public PasswordConfirmTask oldUi;
    public PasswordConfirmThread newUi;
    public final NasSettings settings;

    /**
     * The four string arrays go only to PasswordConfirmTask; PasswordConfirmThread gets the
     * credentials and a fixed true.
     */
    public WebaxsWorker(NasSettings settings, String userName, String password, String[] firstList, String[] secondList, String[] thirdList, String[] fourthList) {
        this.settings = settings;
        if (settings.apiVersion > 0) {
            this.newUi = new PasswordConfirmThread(settings, userName, password, true);
            return;
        }
        this.oldUi = new PasswordConfirmTask(settings, userName, password, firstList, secondList, thirdList, fourthList);
    }

    public final int getStatus() {
        return (this.settings.apiVersion > 0) ? this.newUi.checkPassword() : this.oldUi.checkPassword();
    }

    @Override
    public final void run() {
        if (this.settings.apiVersion > 0) {
            newUi.execute();
            return;
        }
        oldUi.execute();
    }
}
