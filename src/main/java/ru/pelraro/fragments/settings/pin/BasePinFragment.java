/*
 * Base screen for entering a four-digit PIN: it inflates the layout and wires a ten-button pad and
 * four dots, and subclasses react through onPinEntered and onPinChecked. A subclass calls
 * checkPin, which runs a PinCheckEvent against the data manager. The CheckPinCmd result comes back
 * in onPinChecked, which hides progress before the subclass chooses onPinValid or onPinFailed.
 * Services provided by the activity are fetched in onAttach and dropped in onDetach, so methods
 * that use them expect the fragment to be attached. The typed PIN survives recreation through the
 * saved state bundle.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.PinValidationService;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.mailbox.cmd.CheckPinCmd;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.utils.ActivityUtils;
import ru.pelraro.utils.Locator;

public abstract class BasePinFragment extends BaseMailboxFragment
        implements PinPad.Listener {

    /**
     * Bundle key for the partly typed PIN, so it is restored when the view is rebuilt from saved
     * state.
     */
    private static final String EXTRA_ENTERED_PIN_CODE = "extra_entered_pin_code";

    private TextView titleView;
    private TextView errorView;
    private TextView titleErrorView;

    private PinFragmentListener listener;
    /**
     * Supplies the title that getHeaderText returns.
     */
    private ContentHost headerProvider;
    /**
     * Exposed to subclasses through getFingerprintController; ValidatePinFragment switches it on.
     */
    private FingerprintController fingerprintController;
    private ListItem pinDots;
    private PinPad pinPad;
    private View progressView;

    /**
     * Used only to delay showing the progress view and to cancel that delayed show.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the spinner once the delay has passed; isAdded stops it from touching the view after
     * the fragment has been removed.
     */
    private final Runnable showProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                progressView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pin_change_fragment, container, false);
        // Dots and pad are built from explicit id arrays, and the dots count how many digits have
        // been typed.
        pinDots = new ListItem(view, new int[]{
                R.id.pin_dot1, R.id.pin_dot2, R.id.pin_dot3, R.id.pin_dot4
        });
        pinPad = new PinPad(view, new int[]{
                R.id.button0, R.id.button1, R.id.button2,
                R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9
        });
        // A reset on the pad clears every dot, so the dot count again matches the empty PIN.
        pinPad.setOnResetListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinDots.reset();
            }
        });
        view.findViewById(R.id.delete_button)
                .setOnClickListener(new DeleteClickListener());
        pinPad.setListener(this);
        titleView = (TextView) view.findViewById(R.id.title);
        errorView = (TextView) view.findViewById(R.id.error);
        titleErrorView = (TextView) view.findViewById(R.id.title_error);
        progressView = view.findViewById(R.id.progress);
        // Restores input, e.g. a saved "12" goes back into the pad and fills two dots; a missing
        // or empty value leaves both empty.
        if (savedInstanceState != null) {
            String enteredPinCode = savedInstanceState.getString(EXTRA_ENTERED_PIN_CODE);
            if (!TextUtils.isEmpty(enteredPinCode)) {
                pinPad.setPin(enteredPinCode);
                pinDots.setFilled(enteredPinCode.length());
            }
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each collaborator is looked up from the hosting activity.
        listener = ActivityUtils.getService(activity, PinFragmentListener.class);
        headerProvider = ActivityUtils.getService(activity, ContentHost.class);
        fingerprintController = ActivityUtils.getService(activity, FingerprintController.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that nothing calls into the activity after detach; setCallback checks for
        // this null.
        listener = null;
        headerProvider = null;
        fingerprintController = null;
    }

    @Override
    public void onStop() {
        // Cancels a pending delayed spinner so it cannot appear after the fragment stops.
        hideProgress();
        super.onStop();
    }

    public FingerprintController getFingerprintController() {
        return fingerprintController;
    }

    /**
     * Needs the fragment attached, because headerProvider is null after onDetach.
     */
    protected String getHeaderText() {
        return String.valueOf(headerProvider.getTitle());
    }

    public abstract String getFragmentTag();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveEnteredPin(outState);
    }

    /**
     * The pad's current PIN is stored as is; it is protected so subclasses can change what gets
     * persisted.
     */
    protected void saveEnteredPin(Bundle outState) {
        outState.putString(EXTRA_ENTERED_PIN_CODE, pinPad.getPin());
    }

    /**
     * Asks the listener to show the given fragment in place of this one, and does nothing while
     * detached.
     */
    protected void setCallback(BasePinFragment fragment) {
        if (listener != null) {
            listener.onFragmentAttached(fragment);
        }
    }

    /**
     * Access event that checks the PIN through the data manager and hands the command result back
     * to a non-null fragment.
     */
    private static class PinCheckEvent extends FragmentAccessEvent<BasePinFragment> {
        private static final long serialVersionUID = 143423524246214256L;
        private final PinCode mPin;

        protected PinCheckEvent(BasePinFragment fragment, PinCode pin) {
            super(fragment);
            mPin = pin;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // Passes itself as the callback, so onComplete runs when the check command finishes.
            getDataManagerOrThrow().checkPin(mPin, this);
        }

        @Override
        public void onComplete(@NonNull BasePinFragment fragment, Command command) {
            // The command is cast to the CheckPinCmd started in access, and its status goes to the
            // fragment's onPinChecked.
            fragment.onPinChecked(((CheckPinCmd) command).getResult());
        }
    }

    protected void checkPin(PinCode pin) {
        // The event is queued before progress is scheduled, so the spinner appears only if the
        // check takes longer than the delay.
        executeAccessEvent(new PinCheckEvent(this, pin));
        setProgressVisible(true);
    }

    /**
     * Hiding both cancels the pending runnable and makes the view invisible, which covers a
     * spinner that is already showing.
     */
    protected void setProgressVisible(boolean visible) {
        if (visible) {
            showProgress();
        } else {
            hideProgress();
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    private void showProgress() {
        // 300 ms delay: a check that finishes within it never shows the spinner at all.
        handler.postDelayed(showProgressRunnable, 300L);
    }

    private void hideProgress() {
        handler.removeCallbacks(showProgressRunnable);
    }

    /**
     * The base step only stops progress; subclasses call super first and then branch on the
     * status.
     */
    protected void onPinChecked(final CheckPinStatus status) {
        setProgressVisible(false);
    }

    @Analytics
    protected void onPinValid() {
        PinValidationService pinService = Locator.from(getActivity()).locate(PinValidationService.class);
        pinService.lock();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
        // Tracking happens only while the fragment is added; otherwise the AnalyticsExempt branch
        // skips it.
        ContextWrapper context = (isAdded()) ? getActivity() : new AnalyticsExempt();
        Map<String, String> trackingParams = new LinkedHashMap<>();
        trackingParams.put("Result", String.valueOf("Success"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).track("PinEnter_Action", trackingParams);
        }
    }

    @Analytics
    protected void onPinFailed() {
        ErrorNotifier.from(getContext())
                .builder().setMessage(getString(R.string.pin_validating_error))
                .show();
        ContextWrapper context = (isAdded()) ? getActivity() : new AnalyticsExempt();
        Map<String, String> trackingParams = new LinkedHashMap<>();
        trackingParams.put("Result", String.valueOf("Failed"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).track("PinEnter_Action", trackingParams);
        }
    }

    protected void setTitle(int titleId) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(titleId);
    }

    /**
     * Puts the header into error mode: hideTitle hides the normal title and shows the error title,
     * whose text is set here.
     */
    protected void showTitleError(int titleId) {
        hideTitle();
        titleErrorView.setText(titleId);
    }

    /**
     * Makes the error line visible before setting its text; setErrorVisibility can hide it again.
     */
    protected void setErrorText(int textId) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(textId);
    }

    protected void setErrorVisibility(int visibility) {
        errorView.setVisibility(visibility);
    }

    protected void hideTitle() {
        titleView.setVisibility(View.GONE);
        titleErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps pad and dots in step by removing one digit and one dot per tap.
     */
    private class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pinPad.deleteLast();
            pinDots.removeLast();
        }
    }
}
