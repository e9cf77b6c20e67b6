/*
 * Lists the vital permissions that are still denied and lets the user grant them, open the app
 * settings, or skip. The denied list is rebuilt from the activity's intent extra on each resume
 * and after each permission result. Once the list is empty the host is dismissed; otherwise the
 * rows are redrawn. Each row's description button opens a dialog whose OK leads to
 * openAppSettings.
 */
package ru.pelraro.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.CustomAlertDialog;
import ru.pelraro.utils.safeutils.SafeIntentResolver;

public class VitalPermissionsFragment extends BasePermissionFragment {
	private LinearLayout messageContainer;
	/**
	 * Set once the grant button has been pressed; from then on every row shows its description
	 * button.
	 */
	private boolean grantRequested = false;
	private final View.OnClickListener skipListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Skipping goes through the confirm callback; dismiss is used only when nothing is
			// denied any more.
			dispatchConfirm();
}
	};

	private View.OnClickListener grantListener = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View view) {
			requestVitalPermissions();
		}
	};

	@Override
	@Nullable
	@Analytics
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.vital_permissions_fragment, container, false);
		messageContainer = (LinearLayout) contentView.findViewById(R.id.message_container);

		contentView.findViewById(R.id.grand_permission).setOnClickListener(grantListener);
		contentView.findViewById(R.id.button_skip).setOnClickListener(skipListener);

		// The view event is sent only while the fragment is added; otherwise an AnalyticsExempt
		// takes the activity's place and the send is skipped.
		ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
		Map<String, String> params = new LinkedHashMap<>();
		if (!(context instanceof AnalyticsExempt)) {
			AnalyticsTracker.getInstance(context).sendEvent("PermissionsRequired_View", params);
		}

		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rechecking here picks up permissions granted in the system settings screen while the
		// user was away.
		refreshPermissions();
	}

	@Analytics
	@TargetApi(Build.VERSION_CODES.M)
	public void requestVitalPermissions() {
		// Set before the request, so rows rebuilt from the result already show their description
		// buttons.
		grantRequested = true;
		requestPermissions2(getDeniedPermissions(), RequestCode.GET_VITAL_PERMISSIONS);

		ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
		Map<String, String> prm = new LinkedHashMap<>();
		prm.put("Action", "Enable");
		if (!(context instanceof AnalyticsExempt)) {
			AnalyticsTracker.getInstance(context).sendEvent("PermissionsRequired_Action", prm);
		}
	}

	/**
	 * An empty denied list means every vital permission is granted, so the host is told to dismiss
	 * instead of redrawing.
	 */
	private void refreshPermissions() {
		if (getDeniedPermissions().isEmpty()) {
			dispatchDismiss();
		} else {
			showPermissionLines();
		}
	}

	@Analytics
	public void openAppSettings() {
		Intent intent = createSettingsIntent();
		// Resolving first keeps startActivity from throwing ActivityNotFoundException when no
		// settings screen handles the intent; the event is sent either way.
		if (findSettingsActivity() != null) {
			startActivity(intent);
		}
		ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
		Map<String, String> prms = new LinkedHashMap<>();
		// Resolves the intent a second time: OKToSettings when a settings screen exists, OKClose
		// when it does not.
		prms.put("Action", getDialogAction());
		if (!(context instanceof AnalyticsExempt)) {
			AnalyticsTracker.getInstance(context).sendEvent("PermissionReqInstr_Action", prms);
		}
	}

	private ComponentName findSettingsActivity() {
		return SafeIntentResolver.from(getActivity())
				.resolveActivity(createSettingsIntent())
				.withDefault(null)
				.execute();
	}

	private String getDialogAction() {
		return findSettingsActivity() == null ? "OKClose" : "OKToSettings";
	}

	@NonNull
	public Intent createSettingsIntent() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// NEW_TASK together with CLEAR_TASK clears any existing task for the settings screen
		// before it starts.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
		return intent;
	}

	private void showPermissionLines() {
		List<Permission> permissions = getDeniedPermissions();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Cleared first because this runs again on every refresh; without it rows would pile up.
		messageContainer.removeAllViews();
		for (int i = 0; i < permissions.size(); i++) {
			// Rows are numbered from one, so the third denied permission is labelled "3.".
			String lineNumber = String.valueOf(i + 1);
			String accessName = getString(permissions.get(i).getPermissionLabel());
			// The description resource is formatted with the app name as its argument.
			String desc = getString(permissions.get(i).getDescription(),
					getString(R.string.about_dialog_app_name));
			messageContainer.addView(createPermissionLine(inflater, lineNumber, accessName, desc));
		}
	}

	@NonNull
	private RelativeLayout createPermissionLine(LayoutInflater inflater, String lineNumber,
												String permissionName, String description) {
		// Inflated with no parent, so layout params are set by hand to fill the width and wrap the
		// height.
		RelativeLayout permissionLine = (RelativeLayout) inflater.inflate(R.layout.permission_message_line, null);
		permissionLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		((TextView) permissionLine.findViewById(R.id.message_line_number)).setText(lineNumber + ".");
		((TextView) permissionLine.findViewById(R.id.message_text)).setText(permissionName);
		View descButton = permissionLine.findViewById(R.id.message_desc_button);
		descButton.setOnClickListener(new DescriptionClickListener(description));
		// Visible when every denied permission would show a rationale, or after the grant button
		// was used; INVISIBLE keeps the row's space.
		descButton.setVisibility(allShouldShowRationale(getDeniedPermissions()) || grantRequested
				? View.VISIBLE : View.INVISIBLE);
		return permissionLine;
	}

	private List<Permission> getDeniedPermissions() {
		//noinspection unchecked
		ArrayList serializable = (ArrayList) getActivity().getIntent().getSerializableExtra("extra_permissions");
		return PermissionAccess.getDeniedVitalPermissions(getActivity(), serializable);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean allShouldShowRationale(List<Permission> deniedPermissions) {
		// Starts true, so an empty list yields true; any single permission without a rationale
		// makes the result false.
		boolean result = true;
		for (Permission permission : deniedPermissions) {
			result &= permission.shouldShowRationale(getActivity());
		}
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Runs after the parent's timing check, so the rows reflect the new grant state.
		refreshPermissions();
	}

	private class DescriptionClickListener implements View.OnClickListener {
		private final String description;

		private DescriptionClickListener(String description) {
			this.description = description;
		}

		@Override
		public void onClick(View v) {
			new CustomAlertDialog.AlertBuilder(getActivity())
					.setTitle(R.string.permissions_dialog_title)
					.setMessage(description)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openAppSettings();
						}
					})
					.create().show();
		}

	}
}
