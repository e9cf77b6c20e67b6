package ru.pelraro.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that reports a step of a {@link UseCase}.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface UseCaseAnalytics {

    /**
     * Where a step stands in its use case: START opens a run, FINISH closes and reports it.
     */
    enum Stage {
        START,
        PROGRESS,
        FINISH
    }
}
