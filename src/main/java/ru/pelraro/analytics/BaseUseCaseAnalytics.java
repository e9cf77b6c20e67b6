/*
 * Collects timed steps of use cases into lists and sends one event with per-step and total
 * durations when a FINISH stage arrives. Lists are keyed by use case name plus stage string. A
 * START stage opens a fresh list and reports any unfinished list under the same key as an error.
 * Later stages append to an open list, and FINISH sends the list and removes it. After every
 * tracked stage, open lists whose last step is older than two minutes are reported as timeouts and
 * dropped. trackStage is synchronized because every call reads and changes the shared
 * activeUseCases map.
 */
package ru.pelraro.analytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseUseCaseAnalytics implements AnalyticsListener {
    private Map<String, List<UseCaseStep>> activeUseCases = new HashMap<>();
    private DurationFormatter durationFormatter = new DurationFormatter(100);

    @Override
    public synchronized void trackStage(UseCase useCase, String stage) {
        UseCaseStep step = createStep(useCase, stage);
        // For example, name "Login" with stage "main" gives key "Loginmain". Only calls that
        // produce the same key reach the same list.
        String key = useCase.getName() + stage;

        if (useCase.getStage() == UseCaseAnalytics.Stage.START) {
            finishStaleUseCase(useCase, key);
            activeUseCases.put(key, new ArrayList<UseCaseStep>());
        }
        // A stage whose key was never opened by a START is dropped, apart from the timeout sweep
        // below.
        if (activeUseCases.containsKey(key)) {
            List<UseCaseStep> steps = activeUseCases.get(key);
            steps.add(step);
            if (useCase.getStage() == UseCaseAnalytics.Stage.FINISH) {
                sendEvent(useCase.getName(), addTotalDuration(steps, buildStepDurations(useCase, steps)));
                activeUseCases.remove(key);
            }
        }

        // Stale lists only expire when some later stage is tracked. The error event's name and
        // filled-in step names come from the use case passed to this call, while the steps come
        // from the stale list.
        reportTimeouts(useCase);
    }

    private UseCaseStep createStep(UseCase useCase, String stage) {
        long time = new Date().getTime();
        return new UseCaseStep(useCase, stage, time);
    }

    private void finishStaleUseCase(UseCase useCase, String key) {
        List<UseCaseStep> steps = activeUseCases.get(key);
        // A key with no steps has nothing to time, so no error is sent.
        if (steps == null || steps.isEmpty()) {
            return;
        }
        reportError("use_case_has_not_completed", useCase, steps);
        activeUseCases.remove(key);
    }

    private void reportTimeouts(UseCase useCase) {
        Iterator<Map.Entry<String, List<UseCaseStep>>> iterator = activeUseCases.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<UseCaseStep>> next = iterator.next();
            List<UseCaseStep> steps = next.getValue();
            if (steps.isEmpty()) {
                continue;
            }
            UseCaseStep lastStep = steps.get(steps.size()-1);
            // 120000 ms is two minutes since the list's most recent step.
            if (new Date().getTime() - lastStep.getTime() > 120000L) {
                reportError("time_out_error", useCase, steps);
                iterator.remove();
            }
        }
    }

    private void reportError(String error, UseCase useCase, List<UseCaseStep> steps) {
        // Lists without a START step are never reported.
        if (!hasStartStage(steps)) {
            return;
        }
        Map<String, String> push = addTotalDuration(steps, buildStepDurations(useCase, steps));
        push.put("Error", error);
        sendEvent(useCase.getName() + "_Error", push);
    }

    private boolean hasStartStage(List<UseCaseStep> steps) {
        boolean hasStart = false;
        for (UseCaseStep step : steps) {
            if (step.getUseCase().getStage() == UseCaseAnalytics.Stage.START) {
                hasStart = true;
                break;
            }
        }
        return hasStart;
    }

    private Map<String, String> buildStepDurations(UseCase useCase, List<UseCaseStep> steps) {
        Map<String, String> map = new LinkedHashMap<>();
        // Each value is the gap since the previous step, so the first step is always 0. For
        // example, times 1000, 1300 and 1800 give 0, 300 and 500. A repeated step name overwrites
        // the earlier entry in the insertion-ordered map.
        long start = steps.get(0).getTime();
        for (UseCaseStep step : steps) {
            long duration = step.getTime() - start;
            map.put(step.getUseCase().getStepName(), durationFormatter.format(duration));
            start = step.getTime();
        }
        fillMissingSteps(useCase, map);
        return map;
    }

    protected Map<String, String> addTotalDuration(List<UseCaseStep> steps, Map<String, String> map) {
        // Total spans from the first to the last step; the example above gives 800. steps must not
        // be empty.
        long duration = steps.get(steps.size() - 1).getTime() - steps.get(0).getTime();
        map.put("Total", durationFormatter.format(duration));
        return map;
    }

    @Override
    public void onEvent(String name, Map<String, String> params) {

    }

    /*
     Если такого произошло так, что какого-то шага вообще не произошло, засчитываем его с нулевым временем
      */
    private void fillMissingSteps(UseCase useCase, Map<String, String> map) {
        // Names the map already holds keep their measured value.
        for (UseCase step : useCase.getSteps()) {
            if (!map.containsKey(step.getStepName())) {
                map.put(step.getStepName(), "0");
            }
        }
    }

}
