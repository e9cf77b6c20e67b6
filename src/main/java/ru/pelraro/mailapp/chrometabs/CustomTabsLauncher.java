/*
 * Opens a URL either with a plain ACTION_VIEW intent or in a Custom Tab, chosen by a settings
 * check when launch is called. Callers build it with create(url), optionally call setFlags, and
 * then call launch(context). The Custom Tab gets a toolbar colour, a share button and two menu
 * items, each a PendingIntent that broadcasts a distinct action to CustomTabsBroadcastReceiver,
 * plus a close icon and animations. If no package is found to host the tab, the same URL goes to
 * the browser path. The browser path shows a toast instead of starting an activity when nothing
 * can handle the intent.
 */
package ru.pelraro.mailapp.chrometabs;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.utils.safeutils.SafeIntentResolver;

public class CustomTabsLauncher {

    @NonNull
    private final String url;
    /**
     * Extra intent flags; 0 adds none. They are read at launch time and added to whichever intent
     * is started, the Custom Tab intent or the ACTION_VIEW intent.
     */
    private int flags = 0;

    private CustomTabsLauncher(@NonNull String url) {
        this.url = url;
    }

    public static CustomTabsLauncher create(@NonNull String url) {
        return new CustomTabsLauncher(url);
    }

    /**
     * Returns this so calls can chain, for example create(url).setFlags(f).launch(context). It
     * replaces any earlier flags rather than combining them, and it only takes effect if called
     * before launch.
     */
    public CustomTabsLauncher setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    public void launch(@NonNull Context context) {
        if (BaseSettingsActivity.shouldOpenLinksInBrowser(context)) {
            // The stored string is parsed into a Uri only here, at launch, so setFlags can still
            // be called up to this point.
            openInBrowser(context, Uri.parse(url));
        } else {
            launchCustomTab(context);
        }
    }

    private void launchCustomTab(@NonNull Context context) {
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        intentBuilder.setShowTitle(true);
        intentBuilder.setToolbarColor(context.getResources().getColor(R.color.action_bar_bg));

        final String actionShare = context.getString(R.string.share_title);
        // The action button, copy and open items each get a separate broadcast action string, so
        // the receiver can tell which control the user tapped.
        intentBuilder.setActionButton(
                createShareIcon(context),
                actionShare,
                createBroadcastIntent(context, "ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_share"));
        intentBuilder.addMenuItem(
                context.getString(R.string.action_copy_link),
                createBroadcastIntent(context, "ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_copy"));
        intentBuilder.addMenuItem(
                context.getString(R.string.action_open_in),
                createBroadcastIntent(context, "ru.pelraro.mailapp.chrometabs.customtabsbroadcastreceiver.action_open"));
        intentBuilder.setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_back));
        intentBuilder.setStartAnimations(context, R.anim.activity_open_in, R.anim.activity_exit_in);
        intentBuilder.setExitAnimations(context, R.anim.activity_open_out, R.anim.activity_exit_out);

        // The fallback callback runs only when launchWithFallback finds no package to host the
        // tab, and it sends the same uri to openInBrowser.
        launchWithFallback(context, intentBuilder.build(), Uri.parse(url), new UriOpenCallback() {
            @Override
            public void onOpen(@NonNull final Context context, @NonNull final Uri uri) {
                openInBrowser(context, uri);
            }
        });
    }

    @NonNull
    private Bitmap createShareIcon(Context context) {
        // The bitmap is square, and its side comes from a dimension resource in pixels.
        final int sizeShareIcon = context.getResources().getDimensionPixelSize(R.dimen.ic_action_share_size);
        Bitmap shareIcon = Bitmap.createBitmap(sizeShareIcon, sizeShareIcon, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(shareIcon);
        VectorDrawableCompat icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_action_share, null);
        // The state is set before drawing, so any state-dependent parts of the vector render as
        // focused and enabled.
        icon.setState(new int[]{android.R.attr.state_window_focused, android.R.attr.state_enabled});
        // The bounds cover the whole canvas, so the vector is scaled to fill the bitmap.
        icon.setBounds(0, 0, c.getWidth(), c.getHeight());
        icon.draw(c);
        return shareIcon;
    }

    private PendingIntent createBroadcastIntent(@NonNull final Context context, @NonNull final String action) {
        Intent receiveIntent = new Intent(context.getApplicationContext(), CustomTabsBroadcastReceiver.class);
        receiveIntent.setAction(action);
        // Limiting the intent to this app's package keeps the broadcast inside the app.
        receiveIntent.setPackage(context.getPackageName());
        // All three PendingIntents use request code 0 and no flags. They stay distinct because
        // PendingIntent matching compares the intent's action, and each action differs.
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, receiveIntent, 0);
    }

    private void launchWithFallback(Context context, CustomTabsIntent intent, Uri uri, UriOpenCallback callback){
        // The package is chosen for an intent built from the uri by DefaultIntentFactory. A null
        // result means no suitable package was found.
        String packageName = CustomTabsHelper.getPackageNameToUse(context, CustomTabsHelper.DefaultIntentFactory.getInstance(uri).makeIntent());
        if (packageName == null){
            if(callback != null){
                callback.onOpen(context, uri);
            }
        }else {
            // The tab intent is pinned to the chosen package, and the launcher's flags are added
            // to the underlying intent before launchUrl starts it.
            intent.intent.setPackage(packageName);
            intent.intent.addFlags(flags);
            intent.launchUrl(context, uri);
        }
    }

    private void openInBrowser(@NonNull Context context, @NonNull Uri uri) {

        Intent openIn = new Intent(Intent.ACTION_VIEW);
        openIn.setData(uri);
        openIn.addFlags(flags);

        // The intent is resolved before it is started, because startActivity with no matching
        // activity throws ActivityNotFoundException.
        ComponentName componentName = SafeIntentResolver.from(context).resolveActivity(openIn)
                .withDefault(null).get();

        if (componentName == null) {
            // The toast uses the application context, so it does not depend on the caller's
            // context type.
            Toast.makeText(context.getApplicationContext(), R.string.no_browser_to_open_link, Toast.LENGTH_SHORT).show();
        } else {
            context.startActivity(openIn);
        }
    }



    /**
     * This is the hook launchWithFallback calls with the context and uri when the Custom Tab
     * cannot be used.
     */
    public interface UriOpenCallback{
        void onOpen(@NonNull Context context, @NonNull Uri uri);
    }
}
