package ru.pelraro.config.mapper;

import java.util.Locale;

import ru.pelraro.mailbox.content.Configuration;

/**
 * Maps "dkim_warning" (off, fail_only or not_pass, in any case) to
 * {@link Configuration.DKIMWarning}.
 */
public class DkimWarningMapper {
    public Configuration.DKIMWarning map(String dkimWarning) {
        return Configuration.DKIMWarning.valueOf(dkimWarning.toUpperCase(Locale.ENGLISH));
    }
}
