package ru.pelraro.util.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Tag, lowest level and category of the log that {@link Log#getLog(Class)} makes for a class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LogConfig {
    Level logLevel() default Level.D;

    String logTag() default "";

    String logCategory() default "";
}
