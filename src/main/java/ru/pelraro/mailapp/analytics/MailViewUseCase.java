package ru.pelraro.mailapp.analytics;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.analytics.UseCase;
import ru.pelraro.analytics.UseCaseAnalytics;

/**
 * Opening a mail, keyed by the message id: the click in the list, the reading screen, and the
 * read of its content from the database, which closes the run. The server request and insert
 * steps count only when they come before that read.
 */
public enum MailViewUseCase implements UseCase {
    MESSAGES_LIST_CLICK("MessagesList_click", UseCaseAnalytics.Stage.START),
    READACTIVITY_ONCREATE("ReadActivity_onCreate", UseCaseAnalytics.Stage.PROGRESS),
    MESSAGEREQUEST_COMPLETED("MessageRequest_completed", UseCaseAnalytics.Stage.PROGRESS),
    INSERTCONTENT_COMPLETED("InsertContent_completed", UseCaseAnalytics.Stage.PROGRESS),
    SELECTCONTENT_COMPLETED("SelectContent_completed", UseCaseAnalytics.Stage.FINISH);

    private final String stepName;
    private final UseCaseAnalytics.Stage stage;

    MailViewUseCase(String stepName, UseCaseAnalytics.Stage stage) {
        this.stepName = stepName;
        this.stage = stage;
    }

    @Override
    public String getName() {
        return "MailView_UseCase";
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
    public List<MailViewUseCase> getSteps() {
        return Arrays.asList(values());
    }
}
