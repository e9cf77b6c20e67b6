/*
 * Builds the show counters and the persisted states for two contact-permission plates, one in
 * autocomplete and one in the address book, and dismisses both states at once.
 */
package ru.pelraro.fragments;

import android.content.Context;

import ru.pelraro.fragments.ShowCounter.LegacyShowCounter;

public abstract class ContactPermissionPlates {

	public static ShowCounter createAutocompletePlate(Context context) {

		// Zero required launches and a limit of five shows: the plate may appear from the first
		// launch until it has been marked shown five times.
		return new LegacyShowCounter(context,
				"autocomplete_contact_permissions_plate",
				"autocomplete_contact_permissions_plate",
				0, 5);
	}

	private static PlateState createAutocompleteState(Context context) {
		return new PersistentPlateState(context,
				"autocomplete_contact_permissions_plate");
	}

	public static ShowCounter createAddressBookPlate(Context context) {
		return new LegacyShowCounter(context,
				"addressbook_contact_permissions_plate",
				"addressbook_contact_permissions_plate",
				0, 5);
	}

	private static PlateState createAddressBookState(Context context) {
		return new PersistentPlateState(context,
				"addressbook_contact_permissions_plate");
	}

	/**
	 * Builds a fresh state for each plate and dismisses it, which persists its closed flag.
	 */
	public static void resetAll(Context context) {
		for (PlateState counter : new PlateState[]{
				createAutocompleteState(context),
				createAddressBookState(context)}
				) {
			counter.dismiss();
		}
	}
}
