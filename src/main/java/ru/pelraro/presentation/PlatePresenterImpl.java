/*
 * Chooses at most one plate at construction and drives it in response to clicks. The constructor
 * collects permission plates for permissions not yet granted, then the configured plates, attaches
 * default show rules and shows the first plate whose rules all pass. refresh re-checks the current
 * plate's rules and permission, then either records an impression or drops the plate and hides the
 * view. The click handlers either move the plate to a child step and re-render it, or pass the
 * plate's action to the listener, report an event, clear its state and hide the view. Every click
 * and view is tracked with the plate label, impression count and sequence index.
 */
package ru.pelraro.presentation;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.config.ConfigurationStorageProvider;
import ru.pelraro.mailapp.AppConstants;
import ru.pelraro.mailapp.markdown.resolvers.PermissionResolver;
import ru.pelraro.mailbox.content.Condition;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PlateType;
import ru.pelraro.mailbox.content.PredefinedLegacyPlate;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.plates.ConditionRule;
import ru.pelraro.mailbox.content.plates.CounterRule;
import ru.pelraro.mailbox.content.plates.OnePlatePerDayRule;
import ru.pelraro.mailbox.content.plates.Period;
import ru.pelraro.mailbox.content.plates.ShowDaysSequenceRule;
import ru.pelraro.mailbox.content.plates.ShowRule;
import ru.pelraro.presentation.EventsAcceptor.Event;
import ru.pelraro.util.LaunchCounter;
import ru.pelraro.utils.TimeUtils;

import static ru.pelraro.mailbox.content.Permission.READ_CONTACTS;
import static ru.pelraro.mailbox.content.Permission.WRITE_EXTERNAL_STORAGE;
import static ru.pelraro.mailbox.content.PlateType.PERMISSION_CONTACTS;
import static ru.pelraro.mailbox.content.PlateType.PERMISSION_EXTERNAL_STORAGE;

public class PlatePresenterImpl implements PlatePresenter {

    private final Context context;
    private final PlateView view;
    private final ConfigurationStorageProvider storage;
    private final Plate.PlateActionListener actionListener;
    private final TimeUtils.TimeProvider timeProvider;
    private final PermissionChecker permissionChecker;

    /**
     * Null when no plate passed its rules or refresh dropped it; the click handlers hide the view
     * but leave this field set.
     */
    private Plate currentPlate;

    /**
     * Wraps a possibly null plate: a null plate gives an empty label and sets missing, which
     * logPanelEvent uses to skip tracking.
     */
    static class PlateLabelHolder {

        private boolean missing;

        private final Plate plate;

        PlateLabelHolder(Plate plate) {
            this.plate = plate;
        }

        public String getLabelOrEmpty(String defaultValue) {
            String res;
            if (plate == null) {
                missing = true;
                res = "";
            } else {
                res = plate.getLabel();
            }
            return res;
        }

        /**
         * Only meaningful after getLabelOrEmpty has been called.
         */
        public boolean isMissing() {
            return missing;
        }

    }

    public PlatePresenterImpl(PlateView view, ConfigurationProvider2 configProvider, ConfigurationStorageProvider storage, Plate.PlateActionListener actionListener, PermissionChecker permissionChecker, Context context) {
        // The production constructor supplies a real TimeProvider; the package-private one accepts
        // another time provider.
        this(view, configProvider, storage, actionListener, permissionChecker, new TimeUtils.TimeProvider(), context);
    }

    @VisibleForTesting
    PlatePresenterImpl(PlateView view, ConfigurationProvider2 configProvider, ConfigurationStorageProvider storage, Plate.PlateActionListener actionListener, PermissionChecker permissionChecker, TimeUtils.TimeProvider timeProvider, Context context) {
        this.view = view;
        this.storage = storage;
        this.actionListener = actionListener;
        this.permissionChecker = permissionChecker;
        this.context = context;
        this.timeProvider = timeProvider;
        // Runs last, because plate selection and showPlate use the view, the storage, the
        // permission checker and the time provider assigned above.
        applyConfiguration(configProvider.getConfiguration());
    }

    @Override
    public void refresh() {
        if (currentPlate != null) {
            // Both checks must pass; for example, if contacts access was granted after the
            // contacts plate was chosen, isPermissionSatisfied fails and the plate is dropped.
            if (canBeShown(currentPlate.getShowRules()) && isPermissionSatisfied(currentPlate)) {
                currentPlate.accept(Event.IMPRESSION);
                logPlateView();
            } else {
                currentPlate = null;
                view.hide();
            }
        }
    }

    @Analytics
    private void logPlateView() {
        // Sends the plate's ad statistics for an impression and requests a sync before the
        // analytics event.
        CommonDataManager.from(getContext()).getAdsManager().tracker(currentPlate.getStatistics()).showOnScroll().requestSync();
        logPanelEvent("MessageListPanel_View");
    }

    // Sends the panel event only while a plate is selected
    private void logPanelEvent(String eventName) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        PlateLabelHolder labelHolder = new PlateLabelHolder(getPlate());
        params.put("panelName", String.valueOf(labelHolder.getLabelOrEmpty("")));
        boolean plateMissing = labelHolder.isMissing();
        params.put("viewCount", String.valueOf(getTimesShown()));
        // Stays at -1 when the plate has no ShowDaysSequenceRule.
        params.put("showSequenceIndex", String.valueOf(getShowSequenceIndex()));
        if (!(context instanceof AnalyticsExempt) && !plateMissing) {
            AnalyticsTracker.from(context).trackEvent(eventName, params);
        }
    }

    @Analytics
    @Override
    public void onLeftClick() {
        // The click is tracked before any state changes, so the event describes the plate as it
        // was clicked.
        logPanelEvent("MessageListPanel_action1_Action");
        // A left child takes priority: the same plate is re-rendered at its new step and no action
        // or event is sent.
        if (currentPlate != null && currentPlate.moveToLeftChild()) {
            showPlate();
        } else {
            if (currentPlate != null) {
                actionListener.onAction(currentPlate, currentPlate.getLeftAction());
                // POSTPONED matches the event of the counter rule that setupPlate attaches.
                currentPlate.accept(Event.POSTPONED);
                currentPlate.clearState();
                view.hide();
            }
        }

    }

    @Analytics
    @Override
    public void onRightClick() {
        logPanelEvent("MessageListPanel_action2_Action");
        if (currentPlate != null && currentPlate.moveToRightChild()) {
            showPlate();
        } else {
            if (currentPlate != null) {
                actionListener.onAction(currentPlate, currentPlate.getRightAction());
                // ACTION matches the action counter rule that permission plates carry.
                currentPlate.accept(Event.ACTION);
                currentPlate.clearState();
                view.hide();
            }
        }
    }

    private void showPlate() {
        PlateFactory factory = currentPlate.getViewModelMapper();
        // The plate's own factory builds the model; this presenter is passed so that the model's
        // buttons can call back into it.
        PlateViewModel data = factory.createPlate(currentPlate, this, context);
        view.show(data);
    }

    @Analytics
    @Override
    public void onCloseClick() {
        logPanelEvent("MessageListPanel_Skip_Action");
        // Unlike the left and right handlers, there is no null check or child navigation, so a
        // current plate must exist.
        actionListener.onAction(currentPlate, currentPlate.getCloseAction());
        currentPlate.accept(Event.ABANDONED);
        currentPlate.clearState();
        view.hide();
    }

    private void applyConfiguration(Configuration configuration) {
        // Permission plates are listed first and so win over configured plates; only plates up to
        // and including the chosen one get setupPlate, and the rest are never touched.
        List<Plate> plates = new ArrayList<>();
        addPermissionPlates(plates);
        plates.addAll(configuration.getPlates());
        for (Plate plate : plates) {
            setupPlate(plate);
            if (canBeShown(plate.getShowRules())) {
                currentPlate = plate;
                // Clearing state before the first show starts the plate at its initial step.
                currentPlate.clearState();
                showPlate();
                break;
            }
        }
    }

    private void setupPlate(Plate plate) {
        // Defaults are added only when the plate lacks a counter rule for that event; for example,
        // a plate configured with a POSTPONED CounterRule keeps it and gets only the default
        // ABANDONED rule.
        addCounterRule(plate, Event.POSTPONED, createPostponedRule(plate.getId(), storage));
        addCounterRule(plate, Event.ABANDONED, createAbandonedRule(plate.getId(), storage));
        addOnePerDayRule(plate);
    }

    /**
     * A plate that already has a OnePlatePerDayRule keeps it, and nothing is added.
     */
    private void addOnePerDayRule(Plate plate) {
        for (ShowRule rule : plate.getShowRules()) {
            if (rule instanceof OnePlatePerDayRule) {
                return;
            }
        }
        plate.addShowRules(Collections.singletonList(createOnePlatePerDayRule(plate.getId(), storage)));
    }

    private void addPermissionPlates(List<Plate> plates) {
        // A permission plate is added only while that permission is not granted, matching its
        // ConditionRule, which requires the permission to read as "false".
        if (!permissionChecker.isGranted(WRITE_EXTERNAL_STORAGE)) {
            plates.add(createStoragePlate());
        }
        if (!permissionChecker.isGranted(READ_CONTACTS)) {
            plates.add(createContactsPlate());
        }
    }

    private boolean isPermissionSatisfied(Plate plate) {
        boolean satisfied;
        // Permission plates remain valid only while their permission is missing; every other type
        // passes.
        switch (plate.getType()) {
            case PERMISSION_CONTACTS:
                satisfied = !permissionChecker.isGranted(READ_CONTACTS);
                break;
            case PERMISSION_EXTERNAL_STORAGE:
                satisfied = !permissionChecker.isGranted(WRITE_EXTERNAL_STORAGE);
                break;
            default:
                satisfied = true;
                break;
        }
        return satisfied;
    }

    /**
     * An empty rule list allows showing; evaluation stops at the first rule that refuses.
     */
    private boolean canBeShown(List<ShowRule> rules) {
        boolean canBeShown = true;
        for (ShowRule rule : rules) {
            if (!rule.canBeShown(context)) {
                canBeShown = false;
                break;
            }
        }
        return canBeShown;
    }

    private void addCounterRule(Plate plate, Event event, ShowRule rule) {
        boolean hasRule = hasCounterRule(plate.getShowRules(), event);
        if (!hasRule) {
            plate.addShowRules(Collections.singletonList(rule));
        }
    }

    /**
     * Only CounterRules are compared, and only by their event.
     */
    private boolean hasCounterRule(List<ShowRule> showRules, Event event) {
        boolean hasRule = false;
        for (ShowRule rule : showRules) {
            if (rule instanceof CounterRule) {
                if (((CounterRule) rule).getEvent() == event) {
                    hasRule = true;
                    break;
                }
            }
        }
        return hasRule;
    }

    private ShowRule createAbandonedRule(String plateId, ConfigurationStorageProvider storage) {
        // Both storages are keyed by the plate id and the event name, so each plate counts its
        // dismissals separately.
        return new CounterRule(0, 0, Event.ABANDONED, new Period.DatePeriod(storage.getPersistentStorage(plateId, Event.ABANDONED.name()), 1),
                storage.getInMemoryStorage(plateId, Event.ABANDONED.name()));
    }

    private ShowRule createPostponedRule(String plateId, ConfigurationStorageProvider storage) {
        return new CounterRule(0, 0, Event.POSTPONED, new Period.DatePeriod(storage.getPersistentStorage(plateId, Event.POSTPONED.name()), 1),
                storage.getInMemoryStorage(plateId, Event.POSTPONED.name()));
    }

    private ShowRule createOnePlatePerDayRule(String plateId, ConfigurationStorageProvider storage) {
        // Every plate's rule uses the same "_root" persistent storage and passes its own id and
        // the shared time provider.
        return new OnePlatePerDayRule(plateId, storage.getPersistentStorage("_root", ""), timeProvider);
    }

    @Keep
    private int getTimesShown() {
        // Reports the period value of the last CounterRule for IMPRESSION, and 0 when there is
        // none or no plate is selected.
        int result = 0;
        if (currentPlate != null) {
            List<ShowRule> showRules = currentPlate.getShowRules();
            for (ShowRule rule : showRules) {
                if(rule instanceof CounterRule) {
                    CounterRule counterRule = (CounterRule) rule;
                    if(counterRule.getEvent() == Event.IMPRESSION) {
                        result = counterRule.getPeriod().get();
                    }
                }
            }
        }
        return result;
    }

    @Keep
    private int getShowSequenceIndex() {
        int resultingIndex = -1;
        if (currentPlate != null) {
            List<ShowRule> showRules = currentPlate.getShowRules();
            int daysCount = LaunchCounter.getDaysCount(context);
            for (ShowRule rule : showRules) {
                // The last ShowDaysSequenceRule wins and gives the position of today's launch-day
                // count within its sequence.
                resultingIndex = rule instanceof ShowDaysSequenceRule ? ((ShowDaysSequenceRule) rule).getShowDaysSequence().getIndexWithinSequence(daysCount) : resultingIndex;
            }
        }
        return resultingIndex;
    }

    @Keep
    public Context getContext() {
        // Returns the application context rather than the context passed in; analytics and the
        // data manager receive this one.
        return context.getApplicationContext();
    }

    @Keep
    private Plate getPlate() {
        return currentPlate;
    }

    private Plate createContactsPlate() {
        return createPermissionPlate(PERMISSION_CONTACTS, READ_CONTACTS);
    }

    private Plate createStoragePlate() {
        return createPermissionPlate(PERMISSION_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    }

    private Plate createPermissionPlate(PlateType plateType, Permission permission) {
        // Built in code rather than taken from configuration: id and type are both the PlateType.
        // It gets a LAUNCH counter from 5 to Integer.MAX_VALUE, an IMPRESSION counter capped at
        // PERMISSION_PLATE_MAX_IMPRESSIONS, an ACTION counter and the permission condition.
        PredefinedLegacyPlate predefinedLegacyPlate = new PredefinedLegacyPlate();
        predefinedLegacyPlate.setTypeId(plateType);
        predefinedLegacyPlate.setId(plateType.toString());
        predefinedLegacyPlate.addShowRules(
                Arrays.asList(
                        createVersionRule(plateType, 5, Integer.MAX_VALUE, Event.LAUNCH),
                        createVersionRule(plateType, 0, AppConstants.PERMISSION_PLATE_MAX_IMPRESSIONS, Event.IMPRESSION),
                        createActionRule(plateType, Event.ACTION),
                        createPermissionRule(permission)));
        return predefinedLegacyPlate;
    }

    private ShowRule createActionRule(PlateType type, Event event) {
        // Keyed by the type's pref key rather than a plate id, and counted over a DatePeriod.
        return new CounterRule(0, 0, event, new Period.DatePeriod(storage.getPersistentStorage(type.getPrefKey(), event.name()), 1, 0),
                storage.getInMemoryStorage(type.getPrefKey(), event.name()));
    }

    private ShowRule createVersionRule(PlateType type, int min, int max, Event event) {
        // Counted over a VersionPeriod, with storage keyed by the type's pref key and the event
        // name.
        return new CounterRule(min, max, event, new Period.VersionPeriod(storage.getPersistentStorage(type.getPrefKey(), event.name())),
                storage.getInMemoryStorage(type.getPrefKey(), event.name()));
    }

    private ShowRule createPermissionRule(Permission permission) {
        // Passes only while the resolver path for the permission reads "false".
        return new ConditionRule(Collections.singletonList(new Condition(PermissionResolver.toPath(permission), Condition.Clause.EQUAL, "false")));
    }
}
