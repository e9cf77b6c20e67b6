/*
 * Builds AdvertisingSettingsImpl directly from positional constructor arguments and checks folder
 * filtering with isFolderAllowed, along with equals and hashCode. The last argument is the folder
 * list. An empty list lets every folder through, while a non-empty one allows only the ids it
 * holds.
 */
package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Banners are refreshed only in the folders their settings name (every folder when none is
 * named); settings that differ in any placement value are told apart, so the list is laid out
 * again.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingSettingsImplTest {

    @Test
    public void namedFoldersRestrictWhereBannersAreRefreshed() {
        AdvertisingSettingsImpl settings = new AdvertisingSettingsImpl(3, 10, 5, 0, true, Arrays.asList(0L, 950L));

        // 950 is in the list, so it is allowed.
        assertTrue(settings.isFolderAllowed(950L));
        // 500000 is absent from a non-empty list, so it is refused.
        assertFalse(settings.isFolderAllowed(500000L));
        assertEquals(Arrays.asList(0L, 950L), settings.getFolders());
    }

    @Test
    public void noNamedFolderAllowsEveryFolder() {
        AdvertisingSettingsImpl settings = new AdvertisingSettingsImpl(3, 10, 5, 0, false, Collections.<Long>emptyList());

        // With an empty list even an id never named, such as 500002, is allowed.
        assertTrue(settings.isFolderAllowed(500002L));
    }

    @Test
    public void settingsDifferingInPlacementAreNotEqual() {
        AdvertisingSettingsImpl first = new AdvertisingSettingsImpl(3, 10, 5, 0, false, Collections.singletonList(0L));
        AdvertisingSettingsImpl same = new AdvertisingSettingsImpl(3, 10, 5, 0, false, Collections.singletonList(0L));
        // This instance differs from first only in its second constructor argument, 12 instead of
        // 10.
        AdvertisingSettingsImpl otherInterval = new AdvertisingSettingsImpl(3, 12, 5, 0, false, Collections.singletonList(0L));

        // Equal arguments must give equal hash codes.
        assertEquals(first.hashCode(), same.hashCode());
        // One changed argument is enough to make the settings unequal.
        assertNotEquals(first, otherInterval);
    }
}
