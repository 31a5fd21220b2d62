// Stand-in for androidx.fragment.app.Fragment: a fragment hosted by a framework Fragment (Host) that
// the activity's framework FragmentManager attaches and drives through its lifecycle.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public class Fragment implements LifecycleOwner, ActivityResultCaller {

    private Bundle arguments;
    private FragmentManager parentFragmentManager;
    private Host host;
    View mView;
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    private final ActivityResultRegistry activityResultRegistry = new ActivityResultRegistry() {
        // Unlike androidx, whose fragments launch through the host activity's
        // ActivityResultRegistry, this stub starts the intent with the framework Host's
        // startActivityForResult, and the result comes back through Host.onActivityResult.
        @Override
        public void onLaunch(int requestCode, Intent intent, Bundle options) {
            if (host == null || !host.isAdded()) {
                throw new IllegalStateException("Fragment " + Fragment.this + " not attached to an activity.");
            }
            host.startActivityForResult(intent, requestCode, options);
        }
    };

    public Fragment() {
    }

    /** The framework fragment that carries this fragment inside the activity. */
    public static final class Host extends android.app.Fragment {
        private static final String OWNER_CLASS = "androidx.fragment.app.Fragment:class";
        private static final String OWNER_ARGS = "androidx.fragment.app.Fragment:arguments";

        Fragment owner;

        public Host() {
        }

        /** After the activity is recreated, makes the fragment anew from its class and arguments. */
        private void restoreOwner(Bundle savedInstanceState) {
            String className = savedInstanceState.getString(OWNER_CLASS);
            if (className == null) {
                return;
            }
            try {
                owner = (Fragment) Class.forName(className, true, getActivity().getClassLoader())
                        .getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to instantiate fragment " + className, e);
            }
            owner.host = this;
            owner.arguments = savedInstanceState.getBundle(OWNER_ARGS);
            owner.parentFragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
            owner.onAttach(getContext());
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (owner != null) {
                outState.putString(OWNER_CLASS, owner.getClass().getName());
                outState.putBundle(OWNER_ARGS, owner.arguments);
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (owner != null) {
                owner.onAttach(context);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (owner == null && savedInstanceState != null) {
                restoreOwner(savedInstanceState);
            }
            if (owner != null) {
                owner.onCreate(savedInstanceState);
                owner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return owner == null ? null : owner.performCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (owner != null) {
                owner.onViewCreated(view, savedInstanceState);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (owner != null) {
                owner.onStart();
                owner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (owner != null) {
                owner.onResume();
                owner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            }
        }

        @Override
        public void onPause() {
            if (owner != null) {
                owner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                owner.onPause();
            }
            super.onPause();
        }

        @Override
        public void onStop() {
            if (owner != null) {
                owner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                owner.onStop();
            }
            super.onStop();
        }

        @Override
        public void onDestroyView() {
            if (owner != null) {
                owner.onDestroyView();
                owner.mView = null;
            }
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            if (owner != null) {
                owner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
                owner.onDestroy();
            }
            super.onDestroy();
        }

        @Override
        public void onDetach() {
            if (owner != null) {
                owner.onDetach();
            }
            super.onDetach();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (owner != null && !owner.activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
                owner.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if (owner != null) {
                owner.onConfigurationChanged(newConfig);
            }
        }
    }

    final Host host(FragmentManager manager) {
        if (host == null) {
            host = new Host();
            host.owner = this;
        }
        if (manager != null) {
            parentFragmentManager = manager;
        }
        return host;
    }

    static Fragment ownerOf(android.app.Fragment fragment) {
        return fragment instanceof Host ? ((Host) fragment).owner : null;
    }

    View performCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = onCreateView(inflater, container, savedInstanceState);
        return mView;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(ActivityResultContract<I, O> contract,
            ActivityResultCallback<O> callback) {
        // No state check here. Androidx throws IllegalStateException when
        // registerForActivityResult is called after the fragment has been created.
        return activityResultRegistry.register(contract, callback);
    }

    public void setArguments(Bundle args) {
        // Stores the bundle with no check. Androidx throws IllegalStateException when the fragment
        // is added and its state has already been saved.
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public final Bundle requireArguments() {
        if (arguments == null) {
            throw new IllegalStateException("Fragment " + this + " does not have any arguments.");
        }
        return arguments;
    }

    public final FragmentActivity getActivity() {
        return host == null ? null : (FragmentActivity) host.getActivity();
    }

    public final FragmentActivity requireActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return activity;
    }

    public Context getContext() {
        return host == null ? null : host.getContext();
    }

    public final Context requireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public final CharSequence getText(int resId) {
        return getResources().getText(resId);
    }

    public final String getTag() {
        return host == null ? null : host.getTag();
    }

    public final boolean isAdded() {
        return host != null && host.isAdded();
    }

    public final boolean isResumed() {
        return host != null && host.isResumed();
    }

    public final FragmentManager getParentFragmentManager() {
        if (parentFragmentManager == null) {
            throw new IllegalStateException("Fragment " + this + " not associated with a fragment manager.");
        }
        return parentFragmentManager;
    }

    public final LayoutInflater getLayoutInflater() {
        return onGetLayoutInflater(null);
    }

    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        return LayoutInflater.from(requireContext());
    }

    public View getView() {
        return mView;
    }

    public final View requireView() {
        if (mView == null) {
            throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView().");
        }
        return mView;
    }

    public void startActivity(Intent intent) {
        if (host == null || !host.isAdded()) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        host.startActivity(intent);
    }

    /**
     * The host never checks that an override called through to super. Androidx throws
     * SuperNotCalledException when a lifecycle override such as onAttach or onCreate does not.
     */
    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
