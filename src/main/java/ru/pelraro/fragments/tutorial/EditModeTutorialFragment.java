package ru.pelraro.fragments.tutorial;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.fragments.view.EditModeTutorialView;

/**
 * Shows the edit mode tutorial over the mail list (the avatars of its rows are given in the
 * "avatar_params" argument); a tap anywhere closes it.
 */
public class EditModeTutorialFragment extends Fragment {

    @Nullable
    private EditModeTutorialView mTutorialView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mTutorialView = new EditModeTutorialView(inflater.getContext());
        mTutorialView.setClickable(true);
        mTutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        if (getArguments() != null) {
            mTutorialView.setAvatarsParams((EditModeTutorialView.AvatarsParams) getArguments().getParcelable("avatar_params"));
        }
        return mTutorialView;
    }

    @Override
    public void onDestroyView() {
        mTutorialView = null;
        super.onDestroyView();
    }

    /**
     * The avatars moved (the list scrolled): the holes follow them.
     */
    public void updateAvatarsParams(EditModeTutorialView.AvatarsParams avatarsParams) {
        // Kept in the arguments too, so a recreated tutorial shows the avatars where they are now.
        if (getArguments() != null) {
            getArguments().putParcelable("avatar_params", avatarsParams);
        }
        if (mTutorialView != null) {
            mTutorialView.setAvatarsParams(avatarsParams);
        }
    }

    private void close() {
        if (isAdded()) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
