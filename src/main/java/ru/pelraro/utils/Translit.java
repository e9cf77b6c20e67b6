package ru.pelraro.utils;

import java.util.Locale;

/**
 * Transliterates between Russian and Latin letters: Cyrillic text is written in Latin ("иван"
 * gives "ivan"), Latin text in Cyrillic ("shura" gives "шура"). The result is lower case, and ""
 * when the text has no letter to transliterate.
 */
public final class Translit {

    private static final String[] CYRILLIC = {"щ", "ш", "ч", "ж", "ё", "ю", "я", "ц", "х", "а", "б", "в", "г", "д", "е", "з",
            "и", "й", "к", "л", "м", "н", "о", "п", "р", "с", "т", "у", "ф", "ы", "э", "ъ", "ь"};
    private static final String[] LATIN = {"sch", "sh", "ch", "zh", "yo", "yu", "ya", "ts", "kh", "a", "b", "v", "g", "d", "e", "z",
            "i", "y", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "y", "e", "", ""};

    private static final Translit INSTANCE = new Translit();

    private Translit() {
    }

    public static Translit getInstance() {
        return INSTANCE;
    }

    public String transliterate(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        boolean cyrillic = false;
        boolean latin = false;
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            cyrillic |= c >= 'а' && c <= 'я' || c == 'ё';
            latin |= c >= 'a' && c <= 'z';
        }
        if (cyrillic) {
            return replace(lower, CYRILLIC, LATIN);
        }
        return latin ? replace(lower, LATIN, CYRILLIC) : "";
    }

    /**
     * Replaces at each position the first (longest listed) match of {@code from}.
     */
    private static String replace(String text, String[] from, String[] to) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int match = -1;
            for (int k = 0; k < from.length && match < 0; k++) {
                if (!from[k].isEmpty() && text.startsWith(from[k], i)) {
                    match = k;
                }
            }
            if (match >= 0) {
                result.append(to[match]);
                i += from[match].length();
            } else {
                result.append(text.charAt(i));
                i++;
            }
        }
        return result.toString();
    }
}
