/*
 * Base fragment that runs mailbox access events through the hosting BaseMailActivity's accessor
 * and registers every submitted event or detachable in a DetachableWatcher. The watcher's state
 * goes into the instance-state bundle, and the watcher is detached when the fragment is destroyed;
 * subclasses can attach a delegate factory together with saved state. The accessor and dialog host
 * are looked up from the activity on attach, and again in onActivityCreated if still missing; the
 * dialog host is dropped on detach. Each lifecycle callback appends its name to a log that
 * toString prints. Error messages that depend on connectivity are shown through ErrorNotifier.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.mailbox.content.AccessStateVisitorAcceptor;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegateFactory;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.Recoverable;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SingleDetach;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.ActivityUtils;
import ru.pelraro.utils.NetworkUtils;

@LogConfig(logTag = BaseMailboxFragment.LOG_TAG, logLevel = Level.D)
public abstract class BaseMailboxFragment extends PermissionFragment implements AccessibleFragment, AccessStateVisitorAcceptor, AccessibilityErrorDelegateFactory {

    static final String LOG_TAG = "AbstractAccessFragment";

    private static final Log log = Log.getLog(BaseMailboxFragment.class);
    private final DetachableWatcher<AccessibilityErrorDelegateFactory> detachableWatcher =
            new DetachableWatcher<AccessibilityErrorDelegateFactory>();
    private SimpleAccessor accessor;
    private ResultReceiverDialog.DialogResultReceiver dialogHost;

    /**
     * Grows with every lifecycle callback for the fragment's lifetime and is never trimmed;
     * toString is its only reader.
     */
    private List<String> lifecycleLog = new ArrayList<String>();

    public BaseMailboxFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleLog.add("onCreate");
        registerIntentDetachable();
    }

    /**
     * Passes the default factory and the saved bundle to the watcher, whose state
     * onSaveInstanceState writes into that bundle.
     */
    protected void attachDelegateFactory(AccessibilityErrorDelegateFactory defaultValue, Bundle savedInstanceState) {
        detachableWatcher.attach(defaultValue, savedInstanceState);
    }

    protected void registerIntentDetachable() {
        Activity activity = getActivity();
        // Without an activity there is no intent to key on, so the intent handler is not
        // registered.
        if (activity != null) {
            detachableWatcher.add(activity.getIntent(), createIntentHandler());
        }
    }

    /**
     * Provides the detachable that is registered for the hosting activity's intent.
     */
    @NonNull
    public IntentDetachableProvider createIntentHandler() {
        return new IntentDetachableProvider.Default<AccessibilityErrorDelegateFactory>();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        lifecycleLog.add("onAttach to " + activity);
        log.d("onAttach " + this);
        // Both lookups search for a BaseMailActivity via ActivityUtils.find; obtainAccessor
        // dereferences the result, so one must be found.
        this.accessor = obtainAccessor(activity);
        this.dialogHost = obtainDialogHost(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Obtain accessor and dialog host if they were not set in onAttach
        if (accessor == null) {
            accessor = obtainAccessor(getActivity());
        }
        if (dialogHost == null) {
            dialogHost = obtainDialogHost(getActivity());
        }
    }

    protected ResultReceiverDialog.DialogResultReceiver obtainDialogHost(Activity activity) {
        return findBaseMailActivity(activity);
    }

    protected SimpleAccessor obtainAccessor(Activity activity) {
        return findBaseMailActivity(activity).getAccessor();
    }

    private BaseMailActivity findBaseMailActivity(Activity activity) {
        return ActivityUtils.find(activity, BaseMailActivity.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        lifecycleLog.add("onDetach from " + getActivity());
        log.d("onDetach " + this);
        // Only the dialog host is cleared; the accessor keeps its value until the next onAttach
        // replaces it.
        dialogHost = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleLog.add("onDestroy");
        log.d("onDestroy " + this);
        // Detaches the watched events and detachables without clearing them, unlike
        // detachAndClear.
        detachableWatcher.detach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycleLog.add("onSaveInstanceState");
        // Stores the watcher's state in the outgoing bundle.
        detachableWatcher.save(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleLog.add("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleLog.add("onStop");
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleLog.add("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleLog.add("onPause");
    }

    /**
     * With no activity, the event is only logged: it is neither registered nor run. Otherwise it
     * is registered with the watcher under the given detach policy and its own recoverability
     * before the accessor runs it. The watcher therefore already holds the event when access
     * starts. The event serves as both the access task and its callback.
     */
    public final void executeAccessEventWithDetach(BaseAccessEvent event, SingleDetach policy) {
        SimpleAccessor accessor = getAccessor();
        if (getActivity() == null) {
            log.w("Event '" + event + "' tries to be executed while fragment '" + this + "' is detached from activity");
        } else {
            log.d("access event = " + event);
            detachableWatcher.addOrThrow(event, policy, event.isRecoverable());
            accessor.access(event, event);
        }
    }

    /**
     * Default policy is SingleDetach.False.
     */
    @Override
    public final void executeAccessEvent(BaseAccessEvent event) {
        executeAccessEventWithDetach(event, new SingleDetach.False());
    }

    public void addDetachable(Detachable detachable) {
        detachableWatcher.addOrThrow(detachable);
    }

    /**
     * Adds the detachable marked as recoverable.
     *
     * @param detachable
     */
    public void addDetachableWithDetach(Detachable detachable, SingleDetach policy) {
        detachableWatcher.addOrThrow(detachable, policy, new Recoverable.True());
    }

    @Override
    public void removeDetachable(Detachable detachable) {
        detachableWatcher.remove(detachable);
    }

    /**
     * Unlike onDestroy, also empties the watcher so none of its entries remain.
     */
    public void detachAndClear() {
        detachableWatcher.detach();
        detachableWatcher.clear();
    }

    private SimpleAccessor getAccessor() {
        return accessor;
    }

    protected ResultReceiverDialog.DialogResultReceiver getDialogHost() {
        return dialogHost;
    }

    /**
     * Visitors walk the watcher's entries, not the fragment itself.
     */
    @Override
    public void acceptVisitor(Visitor visitor) {
        detachableWatcher.acceptVisitor(visitor);
    }

    @Override
    public String toString() {
        return super.toString() + " Lifecycle_log: {" + TextUtils.join(", ", lifecycleLog) + "}";
    }

    /**
     * Casts the hosting activity, so the activity must implement AccessibilityErrorDelegate; with
     * no activity the result is null.
     */
    @Override
    public AccessibilityErrorDelegate createDelegate() {
        return (AccessibilityErrorDelegate) getActivity();
    }

    /**
     * Online, the failure is shown as generic with no retry. Offline, the user is asked to restore
     * the connection and retry is offered.
     */
    public void showErrorForNetworkState(@Nullable SnackbarHost host) {
        if (NetworkUtils.isAvailable(getActivity())) {
            showOperationUnsuccess(host);
        } else {
            showRestoreInternetError(host);
        }
    }

    private void showOperationUnsuccess(@Nullable SnackbarHost host) {
        ErrorNotifier.from(getActivity()).newBuilder()
                .setMessage(getString(R.string.operation_unsuccess))
                .setCallback(host)
                .disableRetry()
                .show();
    }

    public void showRestoreInternetError(@Nullable SnackbarHost host) {
        ErrorNotifier.from(getActivity()).newBuilder()
                    .setCallback(host)
                    .setMessage(getString(R.string.mapp_restore_inet))
                    .enableRetry()
                    .show();
    }
}
