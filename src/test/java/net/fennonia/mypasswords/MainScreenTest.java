/*
 * Checks that a fresh install lists nothing and that saved entries are listed sorted: "Bank" comes
 * ahead of "mail.example" even though it was added second.
 */
package net.fennonia.mypasswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppSteps {

    @Test
    public void freshInstallListsNothingThenSavedEntriesSorted() {
        MainActivity activity = launch();
        assertFalse(activity.isFinishing());
        assertEquals(Collections.emptyList(), listed());

        addEntry("mail.example", "ann", "secret1", "");
        addEntry("Bank", "ann", "secret2", "");
        assertEquals(Arrays.asList("Bank", "mail.example"), listed());
    }
}
