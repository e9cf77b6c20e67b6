/*
 * A fragment with no view that loads an interstitial ad and shows it through a state machine,
 * where setState stores a LoadState and runs its impl, which often moves on to another state.
 * Creation enters LOADING_DATA, which asks the ads manager to refresh and arms a one-second fail
 * timer. The SelectInterstitial response leads to LOADING_ADS, which tries providers one at a time
 * through binders until one is ready or time or providers run out. RETURN tells the host
 * activity's Callback that the flow is over. Both timers run on a main-looper Handler and are
 * cleared on detach.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.Arrays;
import java.util.concurrent.Callable;

import ru.pelraro.MailApplication;
import ru.pelraro.QualityCallableSelector;
import ru.pelraro.fragments.adapter.InterstitialsBinder;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;
import ru.pelraro.mailbox.cmd.database.InterstitialAdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.SelectInterstitial;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "InterstitialsFragment", logLevel = Level.D)
public class InterstitialsFragment extends Fragment implements InterstitialCallback, SingleCommandCallback {

    public interface Callback {
        void onFinished();
    }

    private final static Log LOG = Log.getLog(InterstitialsFragment.class);

    private static final String PARAM_INTERSTITIAL_PARAMS = "interstitial_params";
    private static final String PARAM_LOAD_IMMEDIATELY = "load_immediately";
    private static final String PARAM_START_TIME = "start_time";

    private Callback listener;
    @Nullable
    private Interstitial mInterstitial;
    private InterstitialsBinder mBinder;
    private LoadState state = LoadState.EMPTY;
    private long mTotalLoadTime;
    private boolean isResumed;
    /**
     * Main-looper handler, so timeoutTask and failTask run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Fires when the current provider outlasts its own delay: that binder is cancelled and the
     * next provider is tried.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            LOG.d("mBinder.cancel()");
            mBinder.cancel();
            loadNextAd();
        }
    };

    /**
     * Overall deadline; FAILED ends the flow only when loading immediately.
     */
    private final Runnable failTask = new Runnable() {
        @Override
        public void run() {
            setState(LoadState.FAILED);
        }
    };

    public static InterstitialsFragment newInstance(InterstitialAdvertisingContentInfo interstitialAdvertisingContentInfo,
                                                    boolean loadImmediately) {

        InterstitialsFragment interstitialsFragment = new InterstitialsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PARAM_INTERSTITIAL_PARAMS, interstitialAdvertisingContentInfo);
        bundle.putBoolean(PARAM_LOAD_IMMEDIATELY, loadImmediately);
        // Start of the overall time budget that getTimeLeft measures from.
        bundle.putLong(PARAM_START_TIME, System.currentTimeMillis());
        interstitialsFragment.setArguments(bundle);
        return interstitialsFragment;
    }

    public static void show(final BaseMailActivity activity,
                            final InterstitialAdvertisingContentInfo info,
                            final boolean loadImmediately) {
        if ("my_com".equals("italia_online") && BaseSettingsActivity.isAdvertisingEnabled(activity)) {
            new QualityCallableSelector.Builder<Void>(activity).putCallable(ConnectionQuality.GOOD, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Adds the fragment under the tag INTERSTITIAL; its state machine starts in
                    // onCreate.
                    InterstitialsFragment fragment = InterstitialsFragment.newInstance(info, loadImmediately);
                    activity.addFragment(fragment, "INTERSTITIAL");
                    return null;
                }
            }).build().select();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view of its own; the ad is shown through the binder in SHOWN.
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run at this point, so loadData can reach the activity's
        // application.
        setState(LoadState.LOADING_DATA);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Callback, because RETURN calls listener without a null check.
        if (context instanceof Callback) {
            listener = (Callback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops pending timers so they cannot act on a detached fragment.
        cancelTimeouts();
    }

    private void postTimeout(Runnable task, long delay) {
        LOG.d("postTimeout " + delay);
        // Removing first keeps at most one pending run of each task.
        handler.removeCallbacks(task);
        handler.postDelayed(task, delay);
    }

    private void cancelTimeouts() {
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(failTask);
    }

    private void setState(LoadState state) {
        LOG.d("change status to " + state);
        this.state = state;
        // impl may call setState again, so one call can pass through several states and the field
        // ends up holding the last one.
        state.impl(this);
    }

    public boolean showIfReady() {
        boolean isSuccess = false;
        // Only a READY ad can be shown; any other state returns false and stays as it is.
        if (state == LoadState.READY) {
            setState(LoadState.SHOWN);
            isSuccess = true;
        }
        return isSuccess;
    }

    private void loadData() {
        InterstitialAdvertisingContentInfo info = (InterstitialAdvertisingContentInfo)
                getArguments().getSerializable(PARAM_INTERSTITIAL_PARAMS);
        try {
            ((MailApplication) getActivity().getApplication())
                    .getDataManager()
                    .getAdsManager()
                    .refresh(info)
                    .withSingleCommandCompleteListener(this)
                    .withoutAuthorizedAccessCheck()
                    .withoutDataManagerCheck()
                    .withoutAllFoldersAccessCheck()
                    .load();
            // If no data arrives within one second, failTask moves to FAILED; onDataLoaded
            // replaces this timer with the remaining budget.
            postTimeout(failTask, 1000L);
        } catch (AccessibilityException e) {
            throw new RuntimeException("Wtf ???", e);
        }
    }

    @Override
    public void onAdReady() {
        // Clears both the per-provider and the overall timer so that neither cancels an ad that is
        // ready.
        cancelTimeouts();
        setState(LoadState.READY);
    }

    @Override
    public void loadNextAd() {
        setState(LoadState.LOADING_ADS);
    }

    @Override
    public void onClose() {
        setState(LoadState.RETURN);
    }

    @Override
    public <T> void onSingleComplete(Command<?, T> command, T response) {
        if (command instanceof SelectInterstitial) {
            if (response instanceof AsyncDbHandler.CommonResponse) {
                // Responses that arrive after the state has left LOADING_DATA, for example after
                // failTask, are ignored.
                if (state == LoadState.LOADING_DATA) {
                    handleResponse((AsyncDbHandler.CommonResponse) response);
                }
            }
        }
    }

    /**
     * A failed data load ends the flow directly, without passing through FAILED.
     */
    private void handleResponse(AsyncDbHandler.CommonResponse<Interstitial, Integer> response) {
        if (response.isFailed()) {
            setState(LoadState.RETURN);
        } else {
            onDataLoaded(response);
        }
    }

    private void onDataLoaded(AsyncDbHandler.CommonResponse<Interstitial, Integer> response) {
        mInterstitial = response.getItem();
        if (hasTimeLeft()) {
            long timeLeft = getTimeLeft();
            LOG.d("onDataLoadedOk, timeRemains : " + timeLeft);
            // Swaps the one-second data timer for the rest of the budget. Example: start 10000,
            // timeout 5000, now 11200 gives 3800 ms.
            postTimeout(failTask, timeLeft);
            setState(LoadState.LOADING_ADS);
        } else {
            // The budget is already spent, so the timers stop and the flow finishes.
            cancelTimeouts();
            setState(LoadState.RETURN);
        }
    }

    private void loadAdsFrom(Interstitial interstitial) {
        AdsProvider provider = interstitial.getCurrent();
        Context context = getContext();
        if (provider != null && context != null && hasTimeLeft()) {
            mBinder = interstitial.getCurrent().getType()
                    .getBinderFactory()
                    .createInterstitialsBinder(getActivity(), interstitial, this);
            mBinder.load();
            // With a zero or negative delay no per-provider timer is set, and only failTask limits
            // this provider.
            if (provider.getDelayTimeout() > 0) {
                postTimeout(timeoutTask, provider.getDelayTimeout());
            }
        } else {
            // With no current provider, no context or no time left, the flow finishes.
            setState(LoadState.RETURN);
        }
    }

    private boolean hasTimeLeft() {
        return getTimeLeft() > 0;
    }

    // A non-positive interstitial timeout means there is no time limit
    private long getTimeLeft() {
        // With no interstitial loaded the result stays 0, so hasTimeLeft is false.
        long result = 0;
        if (mInterstitial == null) {
            LOG.d("mInterstitial == null");
        } else if (mInterstitial.getTimeout() <= 0) {
            LOG.d("mInterstitial.getTimeout() <= 0");
            result = Integer.MAX_VALUE;
        } else {
            LOG.d("mTotalLoadTime = " + mTotalLoadTime);
            LOG.d("mInterstitial.getTimeout() = "
                    + mInterstitial.getTimeout());
            long timeMillis = System.currentTimeMillis();
            LOG.d("timeMillis = " + timeMillis);
            // Remaining time = start + timeout − now, which turns negative once the deadline has
            // passed.
            result = mTotalLoadTime + mInterstitial.getTimeout() -
                    timeMillis;
            LOG.d("else result = " + result);
        }
        return result;
    }

    private boolean isActivityResumed() {
        return isResumed;
    }

    public void onActivityResumed() {
        // An ad that became ready while the activity was not resumed is shown now.
        isResumed = true;
        if (state == LoadState.READY) {
            setState(LoadState.SHOWN);
        }
    }

    /**
     * Each constant's impl runs on entry through setState; EMPTY is only the initial value and
     * does nothing.
     */
    enum LoadState {

        EMPTY {
            @Override
            void impl(InterstitialsFragment fragment) {
            }
        },
        LOADING_DATA {
            @Override
            void impl(InterstitialsFragment fragment) {
                LOG.d("loading data from DB");
                // Reads the start time from the arguments, so the budget counts from when
                // newInstance was called.
                fragment.mTotalLoadTime = fragment.getArguments().getLong(PARAM_START_TIME);
                fragment.loadData();
            }
        },
        LOADING_ADS {
            @Override
            void impl(InterstitialsFragment fragment) {
                Interstitial interstitial = fragment.mInterstitial;
                if (interstitial == null) {
                    fragment.setState(FAILED);
                } else {
                    // Advances to the next provider; false means none is left and the flow fails.
                    boolean hasNext = interstitial.moveToNext();
                    LOG.d("moveToNext : " + hasNext);
                    LOG.d("Providers : " + Arrays.toString(interstitial.getProviders().toArray()));
                    if (hasNext) {
                        fragment.loadAdsFrom(interstitial);
                    } else {
                        fragment.setState(FAILED);
                    }
                }
            }
        },
        READY {
            @Override
            void impl(InterstitialsFragment fragment) {
                boolean loadImmediately = fragment.getArguments().getBoolean(PARAM_LOAD_IMMEDIATELY);
                // Without loadImmediately, or while the activity is not resumed, the ad waits in
                // READY for showIfReady or onActivityResumed.
                if (loadImmediately && fragment.isActivityResumed()) {
                    // Even when the activity is resumed, a spent budget or an activity not in the
                    // foreground turns the ready ad into FAILED.
                    if (fragment.hasTimeLeft() && isActive(fragment.getActivity())) {
                        fragment.setState(SHOWN);
                    } else {
                        fragment.setState(FAILED);
                    }
                }
            }

            private boolean isActive(@Nullable Activity activity) {
                return activity != null ? ((MailApplication) activity.getApplication())
                        .getLifecycleHandler().isActivityInForeground(activity) : false;
            }
        },
        SHOWN {
            @Override
            void impl(InterstitialsFragment fragment) {
                fragment.mBinder.show();
            }
        },
        FAILED {
            @Override
            void impl(InterstitialsFragment fragment) {
                // mBinder is null if the failure came before any provider was tried.
                if (fragment.mBinder != null) {
                    fragment.mBinder.cancel();
                }
                boolean loadImmediately = fragment.getArguments().getBoolean(PARAM_LOAD_IMMEDIATELY);
                // Without loadImmediately the fragment stays in FAILED and never reports that it
                // has finished.
                if (loadImmediately) {
                    fragment.setState(RETURN);
                }
            }
        },
        RETURN {
            @Override
            void impl(InterstitialsFragment fragment) {
                fragment.listener.onFinished();
            }
        };

        abstract void impl(InterstitialsFragment fragment);
    }
}
