package ru.pelraro.mailapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.auth.BaseAuthFragment;

/**
 * A sign-in form of the login screen for one mail domain: it shows its errors in a line of the
 * form, takes the code or password in a password field, and is opened for the login the login
 * screen was given ("add_account_login" argument), if any.
 */
public abstract class BaseLoginFragment extends BaseAuthFragment {

    @Nullable
    private TextView mErrorView;
    @Nullable
    private EditText mPasswordField;
    @Nullable
    private View mLoadingView;

    /**
     * Fills the form from the account of {@link #getLoginExtra()}.
     */
    protected abstract void fillFromAccount();

    /**
     * Puts the focus on the field the user starts with.
     */
    protected abstract void highlightPhoneField();

    /**
     * The domain whose accounts this form signs in.
     */
    protected abstract String getDomain();

    /**
     * The name the form's analytics events start with.
     */
    protected abstract String getAnalyticsPrefix();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingView = view.findViewById(R.id.login_loading);
        if (savedInstanceState == null && TextUtils.isEmpty(getLoginExtra())) {
            highlightPhoneField();
        }
    }

    @Nullable
    protected String getLoginExtra() {
        return getArguments() == null ? null : getArguments().getString("add_account_login");
    }

    protected BrandConfig getBrandConfig() {
        return BrandConfig.DEFAULT;
    }

    protected void showLogo(View root, int logoResourceId) {
        ImageView logo = (ImageView) root.findViewById(R.id.login_logo);
        if (logo != null) {
            logo.setImageResource(logoResourceId);
            logo.setVisibility(View.VISIBLE);
        }
    }

    protected void setErrorView(@Nullable TextView errorView) {
        mErrorView = errorView;
    }

    protected void setPasswordField(EditText passwordField) {
        mPasswordField = passwordField;
    }

    protected EditText getPasswordField() {
        return mPasswordField;
    }

    /**
     * The progress shown while a request of the form runs.
     */
    protected View getLoadingView() {
        return mLoadingView;
    }

    /**
     * Shows the text in the form's error line, or hides that line; without an error line the text
     * is shown as a toast.
     */
    protected void showErrorMessage(String message, boolean visible) {
        if (mErrorView == null) {
            if (visible) {
                showToast(message);
            }
            return;
        }
        mErrorView.setText(message);
        mErrorView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void showError(String message) {
        notifyHostError();
        showErrorMessage(message, true);
    }

    /**
     * A wrong code or password was entered.
     */
    public void onInvalidCodeEntered() {
        showGenericError();
    }

    @Override
    protected void handleAuthFailed() {
        hideProgress();
        onInvalidCodeEntered();
    }

    /**
     * Opens registration of a new account with what the sign-in already knows (a checked phone,
     * its code and token).
     */
    public void onRegisterClicked(Bundle extras) {
        Intent registration = new Intent("ru.pelraro.auth.REGISTRATION")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getActivity().getPackageName());
        if (extras != null) {
            registration.putExtras(extras);
        }
        getActivity().startActivityForResult(registration, 3466);
    }

    @Override
    protected String getEventPrefix() {
        return getAnalyticsPrefix();
    }

    /**
     * The look of the form for the app's brand.
     */
    public static class BrandConfig {

        static final BrandConfig DEFAULT = new BrandConfig(0);

        private final int mLogoResourceId;

        BrandConfig(int logoResourceId) {
            mLogoResourceId = logoResourceId;
        }

        public boolean showLogo() {
            return mLogoResourceId != 0;
        }

        public int getLogoResourceId() {
            return mLogoResourceId;
        }
    }
}
