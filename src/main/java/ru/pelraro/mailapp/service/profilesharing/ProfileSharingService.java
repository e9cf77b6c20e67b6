/*
 * Exposes the user's stored profiles to other apps through a bound binder interface, gated by a
 * certificate check on the calling package. onBind hands the caller the stub. getUserProfiles
 * resolves the caller's package from its uid and checks it with the checker that onCreate builds
 * from "friendly_apps.json". It then runs a database command through the request arbiter, waits
 * for the result and fills in avatar URLs. Every handled outcome is logged and sent as a
 * "Profile_Share_Event" analytics event with a result code, and handled failures return an empty
 * list.
 */
package ru.pelraro.mailapp.service.profilesharing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.util.CertificateChecker;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.GetUserProfileDataCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ProfileSharingService")
public class ProfileSharingService extends Service {

    private final static Log log = Log.getLog(ProfileSharingService.class);

    /**
     * Set in onCreate, which runs before any bind, so the binder methods can use it without a null
     * check.
     */
    private CertificateChecker certificateChecker;

    private final IProfileSharingService.Stub binder = new IProfileSharingService.Stub() {

        @Override
        public List<UserProfileData> getUserProfiles() throws RemoteException {
            List<UserProfileData> result;
            // The identity comes from the calling uid of the current binder transaction, not from
            // any argument the caller passes.
            String packageName = getApplicationContext().getPackageManager().getNameForUid(Binder.getCallingUid());
            try {
                // Throws InvalidCertificate or UnknownPackage for a disallowed caller; either one
                // skips the query and reaches the empty-list return at the end.
                certificateChecker.check(packageName);

                GetUserProfileDataCommand cmd = new GetUserProfileDataCommand(getApplicationContext());
                RequestArbiter arbiter = RequestArbiter.from(getApplicationContext());

                AsyncDbHandler.CommonResponse<UserProfileData, String> response = null;
                try {
                    //noinspection ConstantConditions
                    response = (AsyncDbHandler.CommonResponse) cmd.execute(arbiter).get();
                } catch (InterruptedException ignore) {
                } catch (ExecutionException e) {
                    // An execution failure propagates to the caller as an unchecked exception
                    // instead of producing an empty list.
                    throw new RuntimeException(e);
                }

                // Each error branch only logs and reports, then leaves the try block and falls
                // through to the empty list below.
                if (response == null) {
                    reportError(packageName, "Database command result is null");
                } else if (!DatabaseCommand.statusOK(response)) {
                    reportError(packageName, "Database command is failed");
                } else if (response.getList() == null) {
                    reportError(packageName, "List of profiles is null");
                } else {
                    result = response.getList();
                    if (result.size() > 0) {
                        for (UserProfileData profileData : result) {
                            // Mutates the listed objects in place, so the list that is returned
                            // carries a URL in each entry; the joined name and the value 180 are
                            // passed on to AvatarUrlCreator.
                            String avatarUrl = AvatarUrlCreator.createUrl(getApplicationContext(), profileData.getEmail(),
                                    buildFullName(profileData.getFirstName(), profileData.getLastName()), 180);
                            profileData.setAvatarUrl(avatarUrl);
                        }
                        shareProfiles(packageName, result);
                    } else {
                        // An empty result is still returned as it is by the return below and is
                        // only reported differently.
                        reportNoProfiles(packageName);
                    }
                    return result;
                }
            } catch (CertificateChecker.InvalidCertificate e) {
                reportInvalidCertificate(packageName);
            } catch (CertificateChecker.UnknownPackage e) {
                reportUnknownPackage(packageName);
            }

            // Reached after a certificate failure or any of the three internal error branches.
            result = new ArrayList<>();
            return result;
        }

        // Joins the non-empty parts with one space: ("Ann", null) gives "Ann", and ("", "") gives
        // an empty string.
        private String buildFullName(String firstName, String lastName) {
            List<String> nameParts = new ArrayList<>();
            if (!TextUtils.isEmpty(firstName)) {
                nameParts.add(firstName);
            }
            if (!TextUtils.isEmpty(lastName)) {
                nameParts.add(lastName);
            }
            return TextUtils.join(" ", nameParts);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The allowed callers are defined by the file named here, so changing that list needs no
        // code change.
        CertificateChecker.Builder checkerBuilder = new CertificateChecker.Builder(getApplicationContext(), "friendly_apps.json");
        certificateChecker = new CertificateChecker(checkerBuilder);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same stub, whatever the intent.
        return binder;
    }

    @Analytics
    private void shareProfiles(String packageName, List<UserProfileData> profileData) {
        log.i("Share " + profileData.size() + " profile data with '" + packageName + "'");
        // LinkedHashMap keeps the keys in insertion order, so events list the result first, then
        // the package, then the count.
        Map<String, String> msg = new LinkedHashMap<>();
        msg.put("result", String.valueOf("OK"));
        msg.put("package", String.valueOf(packageName));
        msg.put("profiles", String.valueOf(profileData.size()));
        // The event is sent only when this service does not implement AnalyticsExempt; the cast to
        // Object lets the instanceof compile whatever the declared type is, and the other
        // reporters below follow the same pattern.
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).logEvent("Profile_Share_Event", msg);
        }
    }

    @Analytics
    private void reportNoProfiles(String packageName) {
        // Reached only when the query succeeded but returned zero profiles.
        log.i("No profiles to share");
        Map<String, String> msg = new LinkedHashMap<>();
        msg.put("result", String.valueOf("No_Profiles"));
        msg.put("package", String.valueOf(packageName));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).logEvent("Profile_Share_Event", msg);
        }
    }

    @Analytics
    private void reportUnknownPackage(String packageName) {
        // Logged at warning level because a refused caller is an expected outcome rather than an
        // internal failure.
        log.w("Package name '" + packageName + "' is not allowed");
        Map<String, String> msg = new LinkedHashMap<>();
        msg.put("result", String.valueOf("Error_Unknown_Package"));
        msg.put("package", String.valueOf(packageName));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).logEvent("Profile_Share_Event", msg);
        }
    }

    @Analytics
    private void reportInvalidCertificate(String packageName) {
        log.w("Certificate of '" + packageName + "' is not allowed");
        Map<String, String> msg = new LinkedHashMap<>();
        msg.put("result", String.valueOf("Error_Invalid_Certificate"));
        msg.put("package", String.valueOf(packageName));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).logEvent("Profile_Share_Event", msg);
        }
    }

    @Analytics
    private void reportError(String packageName, String errorMsg) {
        // The same error message goes to both the log and the "error_msg" field, which
        // distinguishes the three internal failure cases under the single result "Error_Internal".
        log.e("Unable to get user profiles: " + errorMsg);
        Map<String, String> msg = new LinkedHashMap<>();
        msg.put("result", String.valueOf("Error_Internal"));
        msg.put("package", String.valueOf(packageName));
        msg.put("error_msg", String.valueOf(errorMsg));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).logEvent("Profile_Share_Event", msg);
        }
    }

}
