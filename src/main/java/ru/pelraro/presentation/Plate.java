/*
 * Describes a plate: a panel with texts, images, actions and a type that a presenter shows and
 * navigates. A plate can have child steps that it moves to on a left or right click, and it
 * carries show rules that decide whether it may appear. Because it extends EventsAcceptor, the
 * presenter reports impressions, clicks and dismissals to it.
 */
package ru.pelraro.presentation;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import java.util.Collection;
import java.util.List;

import ru.pelraro.fragments.adapter.PlateAction;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.CustomPlateInfo;
import ru.pelraro.mailbox.content.PlateType;
import ru.pelraro.mailbox.content.plates.ShowRule;

public interface Plate extends EventsAcceptor {

    /**
     * Called by the presenter before the first show and after each final action, resetting the
     * plate's step state.
     */
    void clearState();

    @NonNull
    String getId();

    @NonNull
    String getLabel();

    @NonNull
    String getPlateText(Context context);

    @StringRes
    int getPlateTextId();

    @NonNull
    String getConfirmBtnText(Context context);

    @StringRes
    int getConfirmBtnTextId();

    @NonNull
    String getPostponeBtnText(Context context);

    @NonNull
    PlateType getType();

    /**
     * Returns true when the plate moved to a child step; the presenter then re-renders it instead
     * of dispatching the left action.
     */
    boolean moveToLeftChild();

    boolean moveToRightChild();

    @DrawableRes
    int getPlateImgResId();

    @NonNull
    List<String> getDomains();

    /**
     * Supplies the factory that turns this plate into the view model the presenter shows.
     */
    @NonNull
    PlateFactory getViewModelMapper();

    boolean shouldAppendGetParams();

    @Nullable
    String getSocialShareType();

    @Nullable
    String getImageUrl();

    @Nullable
    CustomPlateInfo getCustomPlateInfo();

    @NonNull
    List<AdsStatistic> getStatistics();

    @Nullable
    String getTrackingUrl();

    interface PlateActionListener {

        void onAction(Plate plate, PlateAction action);
    }

    PlateAction getLeftAction();

    PlateAction getRightAction();

    PlateAction getCloseAction();

    /**
     * The presenter adds its default counter and once-per-day rules here, so getShowRules must
     * return them afterwards.
     */
    void addShowRules(Collection<? extends ShowRule> rules);

    @NonNull
    List<ShowRule> getShowRules();
}
