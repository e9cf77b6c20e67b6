/*
 * Starts the system phone picker on first creation and turns its answer into this activity's
 * result. A picked row is queried for its number and type, wrapped in a Phone and returned with
 * RESULT_OK; every other outcome ends with RESULT_CANCELED.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import ru.pelraro.mailbox.content.contact.Phone;

/**
 * Lets the user pick a phone number of a contact (in the system's contact picker) and returns it
 * as the "extra_phone" {@link Phone}; nothing picked cancels.
 */
public class SelectPhoneActivity extends Activity {

    private static final int PICK_PHONE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the picker is already running and its answer still arrives in
        // onActivityResult, so it is not started again.
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_PHONE);
            } catch (ActivityNotFoundException e) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, since PICK_PHONE is the only request made.
        Phone phone = resultCode == RESULT_OK && data != null && data.getData() != null ? readPhone(data.getData()) : null;
        if (phone == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("extra_phone", phone));
        }
        finish();
    }

    private Phone readPhone(Uri contactPhone) {
        Cursor cursor = getContentResolver().query(contactPhone, new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Column 0 is the number and column 1 its type, as projected above; no row or a null
            // number counts as nothing picked.
            return cursor.moveToFirst() && cursor.getString(0) != null ? new Phone(cursor.getString(0), cursor.getInt(1)) : null;
        } finally {
            cursor.close();
        }
    }
}
