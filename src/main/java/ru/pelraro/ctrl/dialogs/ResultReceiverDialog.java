/*
 * Delivers a dialog's result to a target fragment via onActivityResult or, when no target is set,
 * to a hosting activity that implements DialogResultReceiver, keyed by a RequestCode. The request
 * code is saved in instance state and restored in onCreate, where the activity receiver is bound
 * again. A set of lifecycle event names is reset on attach and extended on save and detach. It is
 * attached to each target-fragment result under "state_meta_data_key", and it decides whether a
 * target that is not added still gets the result. The setTarget variants all delegate to
 * setTargetWithCode.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ResultReceiverDialog", logLevel = Level.D)
public class ResultReceiverDialog extends DialogFragment {
    private static final Log log = Log.getLog(ResultReceiverDialog.class);
    /**
     * Starts as UNKNOWN, and the activity receiver is bound only for another value, so
     * setRequestCode must be called before the fragment attaches.
     */
    private RequestCode requestCode = RequestCode.UNKNOWN;
    private DialogResultReceiver resultReceiver;
    /**
     * Insertion-ordered set of event names. Duplicates collapse, so repeated saves record
     * SAVE_STATE once.
     */
    private final Set<String> sentEvents = new LinkedHashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Read with a default of 0. On recreation onAttach runs before onCreate, while the
            // field is still UNKNOWN, so the receiver is bound here once the saved code is back.
            requestCode = RequestCode.from(savedInstanceState.getInt("request_code", 0));
            if (getTargetFragment() == null && getActivity() instanceof DialogResultReceiver
                    && requestCode != RequestCode.UNKNOWN) {
                resultReceiver = (DialogResultReceiver) getActivity();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() == null) {
            if (activity instanceof DialogResultReceiver && requestCode != RequestCode.UNKNOWN) {
                resultReceiver = (DialogResultReceiver) activity;
            } else {
                // Only a warning with a stack trace is logged. The dialog keeps running, but
                // sendResult drops results because no receiver is set.
                log.w("You must call" +
                                " setTargetFragment(android.support.v4.app.Fragment fragment, RequestCode requestCode)" +
                                " or implement ResultReceiverDialog.DialogResultReceiver and" +
                                " call setRequestCode(RequestCode requestCode)",
                        new Throwable());
            }
        }
        // Clearing on attach starts a fresh history for each attachment, so right after attach the
        // set holds only ATTACH.
        sentEvents.clear();
        sentEvents.add(LifecycleEvent.ATTACH.toString());
        log.d("onAttach" + this);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        log.d("onViewStateRestored" + this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached, results sent without a target fragment go nowhere.
        resultReceiver = null;
        sentEvents.add(LifecycleEvent.DETACH.toString());
        log.d("onDetach" + this);
    }

    public void setRequestCode(RequestCode requestCode) {
        this.requestCode = requestCode;
    }

    public RequestCode getRequestCode() {
        return requestCode;
    }

    protected void confirm() {
        sendResultCode(Activity.RESULT_OK);
    }

    /**
     * Cancellation is reported only when the fragment is shown as a dialog; embedded use sends
     * nothing.
     */
    protected void cancel() {
        if (getShowsDialog()) {
            sendResultCode(Activity.RESULT_CANCELED);
        }
    }

    protected void sendResultCode(int resultCode) {
        Intent intent = new Intent();
        sendResult(resultCode, intent);
    }

    protected void sendResult(int resultCode, Intent intent) {
        if (getTargetFragment() != null) {
            // A target that is not added still receives the result when the history is exactly
            // ATTACH then SAVE_STATE. For example [ATTACH, SAVE_STATE] passes, while [ATTACH,
            // SAVE_STATE, DETACH] does not.
            if (getTargetFragment().isAdded() || hasOnlyAttachAndSaveEvents()) {
                log.d("sendResult" + this);
                // Copied into an ArrayList so the intent carries a snapshot of the events at send
                // time.
                intent.putExtra("state_meta_data_key",
                        new ArrayList<>(sentEvents));
                getTargetFragment().onActivityResult(
                        getTargetRequestCode(),
                        resultCode,
                        intent);
            }
        } else {
            if (resultReceiver != null) {
                resultReceiver.onDialogResult(
                        requestCode,
                        resultCode,
                        intent
                );
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The numeric id is stored so onCreate can rebuild the RequestCode.
        outState.putInt("request_code", requestCode.id());
        sentEvents.add(LifecycleEvent.SAVE_STATE.toString());
        log.d("onSaveInstanceState" + this);
    }

    protected DialogResultReceiver getResultReceiver() {
        return resultReceiver;
    }

    /**
     * The target request code becomes requestCode.id(), which sendResult later reads back through
     * getTargetRequestCode.
     */
    public void setTargetWithCode(Fragment fragment, RequestCode requestCode) {
        setTargetFragment(fragment, requestCode.id());
    }

    public void setTarget(Fragment fragment, RequestCode requestCode) {
        setTargetWithCode(fragment, requestCode);
    }

    public void setTargetForResult(Fragment fragment, RequestCode requestCode) {
        setTargetWithCode(fragment, requestCode);
    }

    public void setResultTarget(Fragment fragment, RequestCode requestCode) {
        setTargetWithCode(fragment, requestCode);
    }

    private boolean hasOnlyAttachAndSaveEvents() {
        ArrayList<String> events = new ArrayList<>(sentEvents);
        // Compares by position, relying on the set's insertion order, and needs exactly two
        // entries.
        return events.size() == 2
                && events
                .get(0)
                .equals(LifecycleEvent.ATTACH.toString())
                && events
                .get(1)
                .equals(LifecycleEvent.SAVE_STATE.toString());
    }

    private enum LifecycleEvent {
        SAVE_STATE,
        RESTORE_STATE,
        ATTACH,
        DETACH,
    }

    public interface DialogResultReceiver {
        void onDialogResult(RequestCode requestCode, int resultCode, Intent data);
    }
}
