package ru.pelraro.fragments.adapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parts a banner binder applies to a banner row, by the row's holder class: binding a holder
 * runs, in the order they were added, every part whose class the holder is an instance of (so an
 * avatar row also gets the parts of a plain row). Adding a part for a class again replaces it.
 */
public class ViewRegistry {

    private final Map<Class<?>, HolderBinder<?>> parts = new LinkedHashMap<>();

    /**
     * A part that fills or sets up one kind of banner row.
     */
    public interface HolderBinder<T extends BannersAdapter.BannerViewHolder> {
        void bind(T holder);
    }

    public <T extends BannersAdapter.BannerViewHolder> ViewRegistry register(Class<T> holderClass, HolderBinder<? super T> part) {
        parts.put(holderClass, part);
        return this;
    }

    public <T extends BannersAdapter.BannerViewHolder> ViewRegistry put(Class<T> holderClass, HolderBinder<? super T> part) {
        return register(holderClass, part);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void bind(BannersAdapter.BannerViewHolder holder) {
        for (Map.Entry<Class<?>, HolderBinder<?>> entry : parts.entrySet()) {
            if (entry.getKey().isInstance(holder)) {
                ((HolderBinder) entry.getValue()).bind(holder);
            }
        }
    }

    public void clear() {
        parts.clear();
    }
}
