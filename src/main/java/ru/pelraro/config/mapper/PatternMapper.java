/*
 * Compiles every regex value into a new map under the same key; unlike MetaThreadConfigMapper, an
 * invalid regex throws PatternSyntaxException out of the call.
 */
package ru.pelraro.config.mapper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class PatternMapper {
    public Map<String, Pattern> compilePatterns(Map<String, String> patterns) {
        Map<String, Pattern> compiledPatterns = new HashMap<>();
        for (Map.Entry<String, String> entry : patterns.entrySet()) {
            compiledPatterns.put(entry.getKey(), Pattern.compile(entry.getValue()));
        }
        return compiledPatterns;
    }
}
