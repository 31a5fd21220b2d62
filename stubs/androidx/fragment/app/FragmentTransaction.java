// Stand-in for androidx.fragment.app.FragmentTransaction, over a framework FragmentTransaction.
package androidx.fragment.app;

public class FragmentTransaction {

    private final FragmentManager manager;
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(FragmentManager manager, android.app.FragmentTransaction transaction) {
        this.manager = manager;
        this.transaction = transaction;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        transaction.add(fragment.host(manager), tag);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        manager.activity.onFragmentContainerNeeded();
        transaction.add(containerViewId, fragment.host(manager));
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        manager.activity.onFragmentContainerNeeded();
        transaction.add(containerViewId, fragment.host(manager), tag);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        manager.activity.onFragmentContainerNeeded();
        transaction.replace(containerViewId, fragment.host(manager));
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        manager.activity.onFragmentContainerNeeded();
        transaction.replace(containerViewId, fragment.host(manager), tag);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        transaction.remove(fragment.host(manager));
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }

    public int commitAllowingStateLoss() {
        return transaction.commitAllowingStateLoss();
    }

    public void commitNow() {
        transaction.commitNow();
    }
}
