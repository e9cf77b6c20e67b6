package ru.pelraro.fragments.adapter;

public interface BannerEventListener {

    void onBannerShown(int visibilityPercent);

    void onBannerClosed(int visibilityPercent);
}
