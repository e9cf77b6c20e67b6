/*
 * Builds a MetaThreadStatusResolver from metathread settings. The configured status name becomes
 * the default Configuration.MetaThreadStatus, and three regex strings are compiled in order.
 */
package ru.pelraro.config.mapper;

import android.support.annotation.NonNull;

import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import ru.pelraro.config.MetaThreadStatusResolver;
import ru.pelraro.mailapp.AuthInfo.SettingsInfo.Metathreads;
import ru.pelraro.mailbox.content.Configuration;

public class MetaThreadConfigMapper {
    public MetaThreadStatusResolver toMetaThreadConfig(Metathreads mailbox) {
        Metathreads.Status options = mailbox.getOptions();
        // Upper-casing with Locale.ENGLISH keeps the name matching the enum constant on any device
        // locale; an unknown name makes valueOf throw IllegalArgumentException.
        Configuration.MetaThreadStatus defaultStatus = Configuration.MetaThreadStatus.valueOf(options.getStatus().toUpperCase(Locale.ENGLISH));
        return new MetaThreadStatusResolver(
                compilePattern(options.getFirstRegex()),
                compilePattern(options.getSecondRegex()),
                compilePattern(options.getThirdRegex()),
                defaultStatus);
    }

    // An invalid regex falls back to an empty pattern.
    private Pattern compilePattern(@NonNull String regex) {
        try {
            return Pattern.compile(regex);
        } catch (PatternSyntaxException ignored) {
            return Pattern.compile("");
        }
    }
}
