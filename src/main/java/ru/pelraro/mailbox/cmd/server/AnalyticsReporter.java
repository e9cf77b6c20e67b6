/*
 * Turns advertising-response parsing outcomes into analytics events. Each report method builds an
 * insertion-ordered map of string parameters, fetches the context through getContext(), and logs
 * one named event through AnalyticsTracker. The event is skipped when the context implements
 * AnalyticsExempt, though the map is built either way. reportNoAdSource is the only method that
 * branches, picking one of two event shapes by ad type.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.Keep;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.server.parser.AdvertisingParser;
import ru.pelraro.mailbox.cmd.server.parser.AdvertisingResponse;
import ru.pelraro.mailbox.content.Advertising;

public class AnalyticsReporter implements AdvertisingResponse.Handler.Reporter {

    /**
     * Serves both as the argument to AnalyticsTracker.getInstance and as the target of the
     * AnalyticsExempt opt-out check.
     */
    private final Context context;

    public AnalyticsReporter(Context context) {
        this.context = context;
    }

    @Keep
    public Context getContext() {
        return context;
    }

    @Override
    @Analytics
    public void reportInvalidJson(Throwable t) {
        Context myContext = getContext();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("status", String.valueOf("invalid"));
        if (!(myContext instanceof AnalyticsExempt)) {
            AnalyticsTracker.getInstance(myContext).logEvent("AdJsonReceive_Error", map);
        }
    }

    @Override
    @Analytics
    public void reportWrongFormat(Throwable t) {
        Context myContext = getContext();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("status", String.valueOf("wrongformat"));
        if (!(myContext instanceof AnalyticsExempt)) {
            AnalyticsTracker.getInstance(myContext).logEvent("AdJsonReceive_Error", map);
        }
    }

    @Override
    public void reportNoAdSource(int startPosition, int position, Advertising.Type type) {
        if (type.equals(Advertising.Type.INTERSTITIAL)) {
            reportNoAdSourceInterstitial(position, type);
        } else {
            reportNoAdSourceWithPosition(startPosition, position, type);
        }
    }

    @Analytics
    private void reportNoAdSourceInterstitial(int position, Advertising.Type type) {
        Context myContext = getContext();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("mediation", String.valueOf(position));
        map.put("type", String.valueOf(type));
        if (!(myContext instanceof AnalyticsExempt)) {
            AnalyticsTracker.getInstance(myContext).logEvent("AdRb_Receive_noadsource_Error", map);
        }
    }

    @Analytics
    private void reportNoAdSourceWithPosition(int startPosition, int position, Advertising.Type type) {
        Context myContext = getContext();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("position", String.valueOf(startPosition));
        map.put("mediation", String.valueOf(position));
        map.put("type", String.valueOf(type));
        if (!(myContext instanceof AnalyticsExempt)) {
            AnalyticsTracker.getInstance(myContext).logEvent("AdRb_Receive_noadsource_Error", map);
        }
    }

    @Override
    @Analytics
    public void reportNoExtras(int position, Advertising.Type type) {
        Context myContext = getContext();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("position", String.valueOf(position));
        map.put("type", String.valueOf(type));
        if (!(myContext instanceof AnalyticsExempt)) {
            AnalyticsTracker.getInstance(myContext).logEvent("AdRb_Receive_noextras_Error", map);
        }
    }

    @Override
    @Analytics
    public void reportEmptyJson() {
        Context myContext = getContext();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("status", String.valueOf("empty"));
        if (!(myContext instanceof AnalyticsExempt)) {
            AnalyticsTracker.getInstance(myContext).logEvent("AdJsonReceive_Error", map);
        }
    }

    @Override
    @Analytics
    public void reportJsonSuccess() {
        Context myContext = getContext();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("status", String.valueOf("success"));
        if (!(myContext instanceof AnalyticsExempt)) {
            AnalyticsTracker.getInstance(myContext).logEvent("AdJsonReceive_Event", map);
        }
    }


    @Override
    @Analytics
    public void reportNoBanners(AdvertisingParser.NoBannersException exception, String name) {
        Context myContext = getContext();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("status", String.valueOf("nobanners"));
        map.put("AdJsonName", String.valueOf(name));
        if (!(myContext instanceof AnalyticsExempt)) {
            AnalyticsTracker.getInstance(myContext).logEvent("AdJsonReceive_Error", map);
        }
    }

}
