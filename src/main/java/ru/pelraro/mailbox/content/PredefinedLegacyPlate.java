/*
 * Shows a plate whose content comes from a binary tree of nodes held by its type. mHistory records
 * each left or right move from the head, and every getter replays that path through getCurrentNode
 * to read the current node's text, image, button and action values. Values set through the setters
 * (summary, button text, image URL, domains, tracking URL, share type) are returned as they are,
 * and summary and button text take the place of the node's text resources when set. clearState
 * empties the path, so the plate starts again at the head node.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.adapter.PlateAction;
import ru.pelraro.fragments.adapter.PlateAnalytics;
import ru.pelraro.presentation.PlateFactory;

public class PredefinedLegacyPlate extends BasePlate {

    /**
     * Moves taken from the head, 0 for left and 1 for right. The list is replayed on every read
     * rather than caching the current node, so it must only grow through the move methods and be
     * emptied by clearState.
     */
    protected final List<Integer> mHistory = new ArrayList<Integer>();
    protected String mSocialShareType;
    protected String mBtnText;
    protected String mSummary;
    private String mImgUrl;
    private List<String> mDomains = Collections.emptyList();
    private String mTrackingUrl;

    @Override
    public boolean shouldAppendGetParams() {
        return false;
    }

    /**
     * Each recorded move steps to that child only if it exists, otherwise the node stays put. For
     * example, history [1, 0] with a head that has no right child stays on the head for the first
     * step and then moves to the head's left child.
     */
    private PlateType.TupleNode getCurrentNode() {
        PlateType.TupleNode node = getType().getHead();
        // 0 steps to the left child, 1 to the right one; missing children are skipped
        for (Integer side : mHistory) {
            if (side == 0 && node.getLeftChild() != null) {
                node = node.getLeftChild();
            } else if (side == 1 && node.getRightChild() != null) {
                node = node.getRightChild();
            }
        }
        return node;
    }

    /**
     * The move is recorded even when the child is missing, and the caller only learns this from
     * the false result. Because getCurrentNode skips missing children, a failed move leaves the
     * current node unchanged but still lengthens the history.
     */
    private boolean moveToChildInternal(@Nullable PlateType.TupleNode nextNode, int sign) {
        mHistory.add(sign);
        return nextNode != null;
    }

    @Override
    public boolean moveToRightChild() {
        return moveToChildInternal(getCurrentNode().getRightChild(), 1);
    }

    @Override
    public boolean moveToLeftChild() {
        return moveToChildInternal(getCurrentNode().getLeftChild(), 0);
    }

    @Override
    public int getPlateTextId() {
        return getCurrentNode().getTextMsgId();
    }

    @NonNull
    @Override
    public String getLabel() {
        PlateAnalytics plateAnalytics = getCurrentNode().getAnalytics();
        if (plateAnalytics == null) {
            // A node without analytics falls back to a label built from the plate's type id.
            return new PlateAnalytics.Label(getTypeId()).toString();
        } else {
            return plateAnalytics.toString();
        }
    }

    @Override
    @Nullable
    public String getImageUrl() {
        return mImgUrl;
    }

    @Override
    @NonNull
    public String getPlateText(Context context) {
        // A summary set through setSummary wins over the node's text resource, so the text stays
        // the same while moving between nodes.
        if (mSummary == null) {
            return context.getString(getCurrentNode().getTextMsgId());
        } else {
            return mSummary;
        }
    }

    @Override
    public int getPlateImgResId() {
        return getCurrentNode().getImgId();
    }

    @Override
    public int getConfirmBtnTextId() {
        return getCurrentNode().getBtnOkTextId();
    }

    @NonNull
    @Override
    public String getConfirmBtnText(Context context) {
        // A button text set through setBtnText wins over the node's resource for every node, the
        // same way as the summary.
        if (mBtnText == null) {
            return context.getString(getCurrentNode().getBtnOkTextId());
        } else {
            return mBtnText;
        }
    }

    @Override
    @NonNull
    public String getPostponeBtnText(Context context) {
        return context.getString(getCurrentNode().getBtnCancelTextId());
    }

    @Override
    @Nullable
    public String getSocialShareType() {
        return mSocialShareType;
    }

    @Override
    public PlateAction getLeftAction() {
        return getCurrentNode().getLeftAction();
    }

    @Override
    public PlateAction getRightAction() {
        return getCurrentNode().getRightAction();
    }

    @Override
    public PlateAction getCloseAction() {
        return getCurrentNode().getCloseAction();
    }

    @Override
    public void clearState() {
        // Emptying the path makes every getter read the head node again.
        mHistory.clear();
    }

    public void setBtnText(String btnText) {
        mBtnText = btnText;
    }

    public void setDomains(List<String> domains) {
        mDomains = domains;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public void setImgUrl(String imgUrl) {
        mImgUrl = imgUrl;
    }

    public void setSocialShareType(String socialShareType) {
        mSocialShareType = socialShareType;
    }

    @Override
    public CustomPlateInfo getCustomPlateInfo() {
        return null;
    }

    @Override
    public List<String> getDomains() {
        return mDomains;
    }

    @Override
    @Nullable
    public String getTrackingUrl() {
        return mTrackingUrl;
    }

    @Override
    @NonNull
    public PlateFactory getViewModelMapper() {
        // A mapper set on the current node takes priority, and the type-level mapper is the
        // fallback when the node has none.
        PlateFactory viewModelMapper = getCurrentNode().getNodeViewModelMapper();
        if (viewModelMapper == null) {
            viewModelMapper = getType().getViewModelMapper();
        }
        return viewModelMapper;
    }

    public void setTrackingUrl(String trackingUrl) {
        mTrackingUrl = trackingUrl;
    }
}
