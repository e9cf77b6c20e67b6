/*
 * Keeps one UI-less AccessorFragment under the tag "accessor_fragment" for the life of the
 * activity, and forwards access events to it. On a fresh start the fragment is created and
 * attached at once. After recreation, the instance the fragment manager restored is looked up by
 * its tag.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.BaseAccessEvent;

public class AccessActivity extends BaseMailActivity {

    private AccessorFragment accessorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            accessorFragment = createAccessorFragment();
            getSupportFragmentManager().beginTransaction().add(accessorFragment, "accessor_fragment").commitAllowingStateLoss();
            // Running pending transactions attaches the fragment before onCreate returns, so
            // events sent right after creation reach an added fragment.
            getSupportFragmentManager().executePendingTransactions();
        } else {
            accessorFragment = (AccessorFragment) getSupportFragmentManager().findFragmentByTag("accessor_fragment");
        }
    }

    @NonNull
    protected AccessorFragment createAccessorFragment() {
        return new AccessorFragment();
    }

    public AccessorFragment getAccessorFragment() {
        return accessorFragment;
    }

    public void dispatchAccessEvent(BaseAccessEvent<?> event) {
        // This needs onCreate to have run first, otherwise accessorFragment is still null.
        accessorFragment.handleAccessEvent(event);
    }
}
