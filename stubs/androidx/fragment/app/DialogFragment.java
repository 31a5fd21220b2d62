// Stand-in for androidx.fragment.app.DialogFragment: a fragment shown as a framework Dialog that holds
// the view from onCreateView (or the dialog from onCreateDialog).
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener {

    /**
     * Only two of the library's four styles exist here; STYLE_NO_FRAME and STYLE_NO_INPUT are not
     * declared.
     */
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_NO_TITLE = 1;

    private int style = STYLE_NORMAL;
    private int theme = 0;
    private boolean cancelable = true;
    private Dialog dialog;
    private boolean dismissed = false;
    private boolean viewDestroyed = false;

    public void show(FragmentManager manager, String tag) {
        dismissed = false;
        manager.beginTransaction().add(this, tag).commit();
    }

    public void showNow(FragmentManager manager, String tag) {
        dismissed = false;
        manager.beginTransaction().add(this, tag).commitNow();
    }

    public void dismiss() {
        dismissInternal(false, false);
    }

    public void dismissAllowingStateLoss() {
        dismissInternal(true, false);
    }

    private void dismissInternal(boolean allowStateLoss, boolean fromOnDismiss) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            // dismiss() and dismissAllowingStateLoss() never reach onDismiss here, so a subclass
            // that overrides onDismiss is not told of them; the library's dismissInternal calls
            // onDismiss itself in that case.
            if (!fromOnDismiss) {
                dialog.dismiss();
            }
        }
        viewDestroyed = true;
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction().remove(this);
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    public void setStyle(int style, int theme) {
        this.style = style;
        if (theme != 0) {
            this.theme = theme;
        }
    }

    public int getTheme() {
        return theme;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public final Dialog requireDialog() {
        if (dialog == null) {
            throw new IllegalStateException("DialogFragment " + this + " does not have a Dialog.");
        }
        return dialog;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(requireContext(), getTheme());
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        // Every instance becomes a dialog here; the library shows the fragment's view in its
        // container instead when it was added with a container id or after setShowsDialog(false).
        if (dialog == null) {
            dialog = onCreateDialog(savedInstanceState);
            if (style == STYLE_NO_TITLE) {
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(this);
            dialog.setOnDismissListener(this);
        }
        return LayoutInflater.from(dialog.getContext());
    }

    @Override
    View performCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewDestroyed = false;
        View view = onCreateView(onGetLayoutInflater(savedInstanceState), null, savedInstanceState);
        mView = view;
        if (view != null) {
            dialog.setContentView(view);
            onViewCreated(view, savedInstanceState);
        }
        // The view lives in the dialog, not in a container of the activity.
        return null;
    }

    @Override
    public void onStart() {
        if (dialog != null && !dismissed) {
            viewDestroyed = false;
            dialog.show();
        }
    }

    @Override
    public void onStop() {
        if (dialog != null) {
            dialog.hide();
        }
    }

    @Override
    public void onDestroyView() {
        if (dialog != null) {
            viewDestroyed = true;
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            if (!dismissed) {
                onDismiss(dialog);
            }
            dialog = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (!viewDestroyed) {
            dismissInternal(true, true);
        }
    }
}
