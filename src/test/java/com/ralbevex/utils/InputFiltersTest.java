/*
 * Runs each InputFilters filter on a Robolectric EditText, appending text piece by piece so that
 * every append passes through the filter as its own edit.
 */
package com.ralbevex.utils;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The input rules that the withdrawal amount and the goods and category names rest on. */
@RunWith(RobolectricTestRunner.class)
public class InputFiltersTest {

    private EditText field(InputFilter filter) {
        EditText text = new EditText(RuntimeEnvironment.getApplication());
        text.setFilters(new InputFilter[]{filter});
        return text;
    }

    @Test
    public void currencyAllowsAtMostTwoDecimals() {
        EditText money = field(InputFilters.CurrencyFilter);
        money.append("12.3");
        // After 12.3 the field takes one more digit to give 12.34. The following 5 would be a
        // third decimal and is dropped.
        money.append("4");
        money.append("5");
        assertEquals("12.34", money.getText().toString());
    }

    @Test
    public void specialCharactersAndEmojiAreDropped() {
        EditText name = field(InputFilters.SpecialCharacterFilter);
        // Only the Chinese characters and the digit survive; the @ sign, the emoji and the
        // full-width comma are each dropped.
        name.append("白菜");
        name.append("@");
        name.append("\uD83D\uDE00");
        name.append("，");
        name.append("2");
        assertEquals("白菜2", name.getText().toString());
    }
}
