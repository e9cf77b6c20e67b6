package ru.pelraro.analytics;

/**
 * A use case step as it happened: which step, under which tracking key, and when.
 */
public class UseCaseStep {
    private final UseCase useCase;
    private final String key;
    private final long time;

    public UseCaseStep(UseCase useCase, String key, long time) {
        this.useCase = useCase;
        this.key = key;
        this.time = time;
    }

    public UseCase getUseCase() {
        return useCase;
    }

    public String getKey() {
        return key;
    }

    public long getTime() {
        return time;
    }
}
