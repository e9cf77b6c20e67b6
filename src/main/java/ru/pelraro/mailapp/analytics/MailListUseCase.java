/*
 * Defines the timed steps of the app start use case: splash screen creation (START), mail list
 * screen creation (PROGRESS) and the adapter getting its mails (FINISH). Each constant pairs a
 * step name with its stage.
 */
package ru.pelraro.mailapp.analytics;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.analytics.UseCase;
import ru.pelraro.analytics.UseCaseAnalytics;

/**
 * App start up to the first mail list shown: splash screen, mail list screen, list filled.
 */
public enum MailListUseCase implements UseCase {
    SPLASHSCREEN_ONCREATE("SplashScreen_onCreate", UseCaseAnalytics.Stage.START),
    SLIDESTACK_ONCREATE("SlideStack_onCreate", UseCaseAnalytics.Stage.PROGRESS),
    ADAPTER_SETMAILITEMS("Adapter_setMailItems", UseCaseAnalytics.Stage.FINISH);

    private final String stepName;
    private final UseCaseAnalytics.Stage stage;

    MailListUseCase(String stepName, UseCaseAnalytics.Stage stage) {
        this.stepName = stepName;
        this.stage = stage;
    }

    @Override
    public String getName() {
        // Every constant reports this same name, which groups the three steps into one use case.
        return "MailList_UseCase";
    }

    @Override
    public String getStepName() {
        return stepName;
    }

    @Override
    public UseCaseAnalytics.Stage getStage() {
        return stage;
    }

    @Override
    public List<MailListUseCase> getSteps() {
        // values() follows declaration order, so the list runs START, PROGRESS, FINISH, and a new
        // constant's position sets its place.
        return Arrays.asList(values());
    }
}
