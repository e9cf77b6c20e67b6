/*
 * Maps each sound name through Configuration.SoundKey.findByKey and returns the results as a set.
 */
package ru.pelraro.config.mapper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;

import ru.pelraro.mailbox.content.Configuration;

public class SoundKeyMapper {
    public Set<Configuration.SoundKey> toSoundKeys(List<String> sounds) {
        Collection soundKeys = CollectionUtils.collect(sounds, new Transformer() {
            @Override
            public Object transform(Object input) {
                return findSoundKey((String) input);
            }

            public Configuration.SoundKey findSoundKey(String s) {
                return Configuration.SoundKey.findByKey(s);
            }
        });
        // The HashSet drops duplicates, so ["a", "a"] yields a single key, and the set does not
        // keep the input order.
        return new HashSet<>(soundKeys);
    }

}
