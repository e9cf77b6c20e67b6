package ru.pelraro.registration.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.my.mail.R;

import ru.pelraro.fragments.RegistrationLibverifyFragment;
import ru.pelraro.mailapp.RegistrationPhoneActivity;

/**
 * Registration of a new mailbox (action "ru.pelraro.auth.REGISTRATION"). A user whose phone the
 * sign-in by phone has already confirmed ("phone_token") goes on to the phone registration
 * screen; anyone else gets the form whose phone is confirmed after it. The new account is this
 * screen's result.
 */
public class RegistrationActivity extends AppCompatActivity {

    private static final String TAG_REGISTRATION = "registration";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra("phone_token") != null) {
            Intent phoneRegistration = new Intent(getIntent())
                    .setAction(null)
                    .setClass(this, RegistrationPhoneActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(phoneRegistration);
            finish();
            return;
        }
        setContentView(R.layout.registration_phone_activity);
        setTitle(R.string.registration_title);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new RegistrationLibverifyFragment(), TAG_REGISTRATION)
                    .commit();
        }
    }
}
