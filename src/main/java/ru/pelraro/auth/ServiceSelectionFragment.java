/*
 * Screen that lists mail services read from an XML resource and offers a registration button.
 * onCreateView sizes the service list to the screen and fills it by parsing each service element
 * into a MailServiceResources constant. The fragment itself handles selection: it sends a
 * START_LOGIN_SCREEN message to the hosting AuthController and logs a "Login_Action" event. The
 * controller reference is set in onAttach and cleared in onDetach, so selection relies on the
 * fragment being attached.
 */
package ru.pelraro.auth;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.XmlRes;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.util.log.Log;
import ru.pelraro.utils.NetworkUtils;
import ru.pelraro.widget.EmailServicesAdapter;
import ru.pelraro.widget.EmailServicesView;

public class ServiceSelectionFragment extends BaseAuthFragment implements
        ServiceSelectionListener {

    private static final Log log = Log.getLog(LoginActivity.class);
    private AuthController listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement AuthController; any other activity fails this cast with
        // ClassCastException.
        listener = (AuthController) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private final View.OnClickListener registrationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a network, only an error is shown and no registration screen is opened.
            if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                startRegistration();
            } else {
                showError(getString(R.string.no_network_connection));
            }
        }
    };

    private void startRegistration() {
        Intent registrationIntent = new Intent();
        // setPackage restricts the custom action to activities in this app's own package.
        registrationIntent.setAction("ru.pelraro.auth.REGISTRATION");
        registrationIntent.setPackage(getActivity().getApplicationContext().getPackageName());
        // Started from the activity rather than the fragment, so the result for request code 3466
        // arrives in the activity's onActivityResult.
        getActivity().startActivityForResult(registrationIntent, 3466);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.auth_service_select_layout, container, false);

        EmailServicesView servicesView = (EmailServicesView) root.findViewById(R.id.email_services);
        servicesView.setViewHeight(computeServicesHeight());
        servicesView.setAdapter(new EmailServicesAdapter(parseServices(getServicesXmlRes()), this));

        root.findViewById(R.id.registration_button).setOnClickListener(registrationClickListener);

        return root;
    }

    // Screen height in pixels minus the toolbar and the auth button
    private int computeServicesHeight() {
        Resources resources = getActivity().getResources();
        int height = resources.getConfiguration().screenHeightDp;
        // For example, screenHeightDp 640 at density 2.0 gives 1280 px; with a 112 px toolbar and
        // a 96 px button, the list gets 1072 px.
        int servicesViewHeight = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height, resources.getDisplayMetrics()));

        servicesViewHeight = servicesViewHeight - resources.getDimensionPixelSize(R.dimen.auth_toolbar_size)
                - resources.getDimensionPixelSize(R.dimen.auth_button_height);

        return servicesViewHeight;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @XmlRes
    protected int getServicesXmlRes() {
        return R.xml.service;
    }

    private List<EmailServiceResources.MailServiceResources> parseServices(@XmlRes int xml) {
        List<EmailServiceResources.MailServiceResources> services = new ArrayList<EmailServiceResources.MailServiceResources>();

        XmlResourceParser xmlResourceParser = getResources().getXml(xml);

        try {
            int eventType = xmlResourceParser.getEventType();
            // Services are added in document order. Only START_TAG events named "service" are
            // used, and each name attribute must exactly match a MailServiceResources constant for
            // valueOf.
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String elementTag = xmlResourceParser.getName();
                    log.d("tag name = " + elementTag);
                    if (elementTag.equals("service")) {
                        String name = xmlResourceParser.getAttributeValue(null, "name");
                        services.add(EmailServiceResources.MailServiceResources.valueOf(name));
                    }

                }
                eventType = xmlResourceParser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse error ends the loop early, and the services collected up to that point are
            // still returned.
            e.printStackTrace();
        }
        xmlResourceParser.close();
        return services;
    }

    @Override
    public void onServiceSelected(final EmailServiceResources.MailServiceResources serviceResources, final int position) {
        selectService(serviceResources);
    }

    @Analytics
    private void selectService(EmailServiceResources.MailServiceResources serviceResources) {
        listener.onMessageHandle(new Message(Message.Id.START_LOGIN_SCREEN, null, serviceResources));
        // When the fragment is not added, getActivity may be null, so an AnalyticsExempt wrapper
        // is used instead and the event is not logged.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("SelectService"));
        params.put("Name", String.valueOf(serviceResources));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).logEvent("Login_Action", params);
        }
    }
}
