package ru.pelraro.utils;

/**
 * Retypes text as if typed on the other keyboard layout (English QWERTY and Russian ЙЦУКЕН), so
 * "ghbdtn" becomes "привет" and back; other characters stay.
 */
public final class LayoutTranslator {

    private static final String EN = "qwertyuiop[]asdfghjkl;'zxcvbnm,.`QWERTYUIOP{}ASDFGHJKL:\"ZXCVBNM<>~";
    private static final String RU = "йцукенгшщзхъфывапролджэячсмитьбюёЙЦУКЕНГШЩЗХЪФЫВАПРОЛДЖЭЯЧСМИТЬБЮЁ";

    private static final LayoutTranslator INSTANCE = new LayoutTranslator();

    private LayoutTranslator() {
    }

    public static LayoutTranslator getInstance() {
        return INSTANCE;
    }

    public String translate(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int en = EN.indexOf(c);
            int ru = RU.indexOf(c);
            result.append(en >= 0 ? RU.charAt(en) : ru >= 0 ? EN.charAt(ru) : c);
        }
        return result.toString();
    }
}
