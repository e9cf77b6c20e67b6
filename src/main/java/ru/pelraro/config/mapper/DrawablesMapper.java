package ru.pelraro.config.mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailapp.AuthInfo;
import ru.pelraro.mailbox.content.DrawableResEntry;

/**
 * Flattens the "drawable" resource sets, one per screen size, into one entry per picture.
 */
public class DrawablesMapper {
    public Collection<DrawableResEntry> map(List<AuthInfo.ResourcesInfo.Drawable> drawables) {
        List<DrawableResEntry> entries = new ArrayList<>();
        for (AuthInfo.ResourcesInfo.Drawable drawable : drawables) {
            for (AuthInfo.ResourcesInfo.Drawable.Entry entry : drawable.getValues()) {
                entries.add(new DrawableResEntry(entry.getKey(), drawable.getSize(), entry.getValue()));
            }
        }
        return entries;
    }
}
