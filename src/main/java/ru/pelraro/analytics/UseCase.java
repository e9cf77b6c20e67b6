package ru.pelraro.analytics;

import java.util.List;

/**
 * One step of a timed multi-step scenario (for example opening a mail from the list). All steps
 * of a scenario share its name; {@link BaseUseCaseAnalytics} reports the time between them.
 */
public interface UseCase {

    /**
     * The scenario's name, also the name of the event that reports it.
     */
    String getName();

    String getStepName();

    UseCaseAnalytics.Stage getStage();

    /**
     * Every step of the scenario, this one included.
     */
    List<? extends UseCase> getSteps();
}
