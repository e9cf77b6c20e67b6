package ru.pelraro.fragments.settings.pin;

/**
 * The activity of the PIN screens: swaps the PIN fragment shown and offers the "forgot PIN" way
 * out. A fragment handing over to the next one reaches it as its {@link PinFragmentListener}.
 */
public interface PinActionsHost extends PinFragmentListener {
    void showFragment(BasePinFragment fragment);

    void showForgotPinDialog();

    @Override
    default void onFragmentAttached(BasePinFragment fragment) {
        showFragment(fragment);
    }
}
