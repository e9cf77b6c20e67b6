/*
 * Runs under Robolectric, which gives the tests a real application context for the validator and
 * the editor. The first test feeds strings straight to PhoneNumberValidator and reads only the
 * error flag of each result. The second sets a listener on a PhoneEditor, changes the text four
 * times, and compares the reports it got in order. The third calls PhoneEditor's static masking
 * helper, so it needs no editor.
 */
package ru.pelraro.widget;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.registration.ui.PhoneTextLengthChanged;
import ru.pelraro.registration.validator.PhoneNumberValidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Phone numbers: which ones are accepted, how the field reports a complete number, and how a
 * number is masked for display.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneEditorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aNumberNeedsTenToFifteenDigitsAndOnlyPhoneCharacters() {
        PhoneNumberValidator validator = new PhoneNumberValidator(context);

        assertFalse(validator.getValidationResult("+7 (916) 123-45-67").isError());
        assertTrue(validator.getValidationResult("").isError());
        // Only six digits, below the minimum of ten.
        assertTrue(validator.getValidationResult("+7 916 12").isError());
        // Sixteen digits, one more than the fifteen allowed.
        assertTrue(validator.getValidationResult("+7916123456789012").isError());
        assertTrue(validator.getValidationResult("+7 916 CALL-ME-NOW").isError());
        // A plus sign is rejected when it is not the first character.
        assertTrue(validator.getValidationResult("79+161234567").isError());
    }

    @Test
    public void theFieldReportsOnlyWhenTheNumberTurnsCompleteOrIncomplete() {
        PhoneEditor editor = new PhoneEditor(context);
        final List<Boolean> reports = new ArrayList<>();
        editor.setPhoneTextLengthChangedListener(new PhoneTextLengthChanged() {
            @Override
            public void onPhoneValidationChanged(boolean valid) {
                reports.add(valid);
            }
        });

        editor.setText("+7 916 123");
        editor.setText("+7 916 123-45-67");
        editor.setText("+7 916 123-45-678");
        editor.setText("+7 916");

        // Traced: the first text, with seven digits, brings no report. Eleven digits reports true.
        // Twelve digits is still complete, so nothing is reported. Four digits reports false.
        assertEquals(java.util.Arrays.asList(true, false), reports);
        // The last text, "+7 916", comes back with its spaces removed.
        assertEquals("+7916", editor.getPhoneNumber());
    }

    @Test
    public void maskingHidesTheDigitsBeforeTheLastTwo() {
        assertEquals("+79161234567", PhoneEditor.maskPhone("+79161234567", 0, '*'));
        // A count of four replaces "4567", the four digits before the final "67".
        assertEquals("+7916123****67", PhoneEditor.maskPhone("+7916123456767", 4, '*'));
        // Masking the whole template turns digit places into the mask character but keeps the plus
        // sign, the spaces and the dashes.
        assertEquals("+* *** ***-**-**", PhoneEditor.maskPhone(PhoneEditor.getPhoneTemplate(),
                PhoneEditor.getPhoneTemplate().length(), '*'));
    }
}
