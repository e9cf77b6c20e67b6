/*
 * Feeds a fragment pager with the gallery pages of one mail's attachments. The holder list decides
 * both the page count and which fragment getItem builds. instantiateItem records each fragment
 * back on its holder, and setPrimaryItem, finishUpdate and notifyShown together tell an attachment
 * page once that it has become the visible one. setHolders swaps the list, and getItemPosition
 * makes the pager rebuild only the progress pages.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.ui.BackPressedHandler;
import ru.pelraro.ui.ImmerseHost;
import ru.pelraro.util.immerse.ImmerseEffect;

/**
 * Pages of the attachment gallery of one mail. A page whose attachment is known shows it in an
 * {@link AttachFragment}; the others show a progress page until the mail's attachment list has
 * been loaded and {@link #setHolders(List)} puts real holders in their place.
 *
 * @param <T> the fragment hosting the pager
 */
public class AttachPagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter {

    private final T mHost;
    private final String mAccount;
    private final String mMailId;
    private final String mFrom;
    /**
     * A private copy, replaced whole by setHolders; getHolders hands out this live list itself.
     */
    private List<AbstractAttachHolder> mHolders;
    @Nullable
    private Fragment mCurrentFragment;
    /**
     * Set when a new fragment became current and onPageShown has not yet been called for it.
     */
    private boolean mShownPending;

    public AttachPagerAdapter(FragmentManager fm, List<AbstractAttachHolder> holders, String account, String mailId,
            String from, T host) {
        super(fm);
        // Copied so that later changes to the caller's list do not alter the pages without a
        // notifyDataSetChanged.
        mHolders = new ArrayList<>(holders);
        mAccount = account;
        mMailId = mailId;
        mFrom = from;
        mHost = host;
    }

    public List<AbstractAttachHolder> getHolders() {
        return mHolders;
    }

    public void setHolders(List<AbstractAttachHolder> holders) {
        mHolders = new ArrayList<>(holders);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mHolders.size();
    }

    @Override
    public Fragment getItem(int position) {
        AbstractAttachHolder holder = mHolders.get(position);
        // Any holder other than AttachHolder, such as EmptyHolder, gets the progress page.
        if (!(holder instanceof AttachHolder)) {
            return new EmptyFragment();
        }
        Bundle args = new Bundle();
        // The page receives its holder serialized, together with the mail id, account and sender.
        args.putSerializable("attach_holder", holder);
        args.putString("mail_id", mMailId);
        args.putString("mail_account", mAccount);
        args.putString("from", mFrom);
        return AttachFragment.newInstance(args);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The state adapter may hand back a fragment restored from saved state rather than one
        // from getItem, so the holder is told which fragment really shows it.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mHolders.get(position).setFragment(fragment);
        return fragment;
    }

    /**
     * Progress pages are dropped when the data changes, so the real attachment takes their place;
     * attachment pages stay.
     */
    @Override
    public int getItemPosition(Object object) {
        // For example, holders [Empty, Empty] replaced by [Attach, Attach] make both progress
        // fragments answer POSITION_NONE, so the pager removes them and calls getItem again, which
        // now builds attachment fragments at the same positions.
        return object instanceof EmptyFragment ? POSITION_NONE : POSITION_UNCHANGED;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls this on every update, so only a change of the current object arms the
        // pending notice; staying on a page does not repeat it.
        if (object != mCurrentFragment) {
            mCurrentFragment = (Fragment) object;
            mShownPending = true;
        }
        notifyShown();
    }

    /**
     * A new page's view is only in the pager once its transaction is done here; the page is told
     * it is shown then.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        notifyShown();
    }

    private void notifyShown() {
        // The page must be an added attachment page with its view created; otherwise the notice
        // stays pending for the next setPrimaryItem or finishUpdate.
        if (mShownPending && mCurrentFragment instanceof AttachFragment && mCurrentFragment.isAdded()
                && mCurrentFragment.getView() != null) {
            // Cleared before the call, so each page is told once each time it becomes current.
            mShownPending = false;
            ((AttachFragment) mCurrentFragment).onPageShown();
        }
    }

    @Nullable
    public Fragment getFragment(int position) {
        // Past the end of the list, or before the page was instantiated, this is null.
        return position < mHolders.size() ? mHolders.get(position).getFragment() : null;
    }

    @Nullable
    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * A page whose attachment is known.
     */
    public static class AttachHolder extends AbstractAttachHolder {

        private static final long serialVersionUID = -1856315786413398254L;

        private final AttachInformation mAttach;
        @Nullable
        private final AttachmentGalleryActivity.PreviewInfo mPreviewInfo;
        private final boolean mCurrent;

        public AttachHolder(AttachInformation attach, @Nullable AttachmentGalleryActivity.PreviewInfo previewInfo,
                boolean current) {
            mAttach = attach;
            mPreviewInfo = previewInfo;
            mCurrent = current;
        }

        @Override
        public AttachInformation getAttach() {
            return mAttach;
        }

        @Nullable
        @Override
        public AttachmentGalleryActivity.PreviewInfo getPreviewInfo() {
            return mPreviewInfo;
        }

        @Override
        public boolean isCurrent() {
            return mCurrent;
        }

        @Override
        public int getAttachCount() {
            return 1;
        }
    }

    /**
     * A page whose attachment is not known yet.
     */
    public static class EmptyHolder extends AbstractAttachHolder {

        private static final long serialVersionUID = 6002713436425106934L;

        @Nullable
        @Override
        public AttachInformation getAttach() {
            return null;
        }

        @Nullable
        @Override
        public AttachmentGalleryActivity.PreviewInfo getPreviewInfo() {
            return null;
        }

        @Override
        public boolean isCurrent() {
            return false;
        }

        @Override
        public int getAttachCount() {
            return 0;
        }
    }

    /**
     * The progress page of an {@link EmptyHolder}; back leaves the gallery.
     */
    public static class EmptyFragment extends Fragment implements BackPressedHandler, ImmerseHost {

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Built in code: an indeterminate spinner centred in a frame that fills the page.
            FrameLayout root = new FrameLayout(inflater.getContext());
            ProgressBar progress = new ProgressBar(inflater.getContext());
            progress.setIndeterminate(true);
            root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return root;
        }

        @Override
        public boolean onBackPressed() {
            // Returning false lets the back press go on to the activity.
            return false;
        }

        @Override
        public ImmerseEffect getImmerseEffect() {
            // A progress page uses the default full-screen effect.
            return ImmerseEffect.createDefault();
        }
    }
}
