/*
 * Detects permission results that come back within 200 ms of the request and logs them as a fake
 * click. requestPermissions2 stamps requestTime before delegating, and onRequestPermissionsResult
 * measures against that stamp. The hosting activity is cast to Callback on attach and cleared on
 * detach, and subclasses report the user's choice through the two dispatch methods.
 */
package ru.pelraro.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.PermissionFragment;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.utils.ActivityUtils;

public class BasePermissionFragment extends PermissionFragment {

	private Callback listener;
	private long requestTime;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = ActivityUtils.castActivity(activity, Callback.class);
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	protected void requestPermissions2(List<Permission> deniedPermissions, RequestCode code) {
		requestTime = System.currentTimeMillis();
		super.requestPermissions2(deniedPermissions, code);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// a result arriving almost instantly means no system dialog was actually shown
		boolean fast = System.currentTimeMillis() - requestTime < 200;
		if (fast) {
			reportFakeClick();
		}
	}

	@Analytics
	private void reportFakeClick() {
		// When the fragment is not added, an AnalyticsExempt is used instead of the activity, and
		// the check below skips sending.
		ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
		Map<String, String> params = new LinkedHashMap<>();
		if (!(context instanceof AnalyticsExempt)) {
			AnalyticsTracker.getInstance(context).sendEvent("PermissionReqInstrFakeClk_Action", params);
		}
	}

	/**
	 * Both dispatch methods do nothing while detached, because listener is null then.
	 */
	protected void dispatchDismiss() {
		if (listener != null) {
			listener.onDismiss();
		}
	}

	protected void dispatchConfirm() {
		if (listener != null) {
			listener.onConfirm();
		}
	}

	public interface Callback {
		void onDismiss();

		void onConfirm();
	}
}
