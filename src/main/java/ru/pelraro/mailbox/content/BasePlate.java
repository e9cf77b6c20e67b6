/*
 * Holds the state every plate shares: an id, a type id string from which a PlateType is rebuilt on
 * each call, show rules and ad statistics. The type's shown checker decides which rules are
 * active, events reach only those rules, and equality rests on the concrete class, the id and the
 * type id.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mailbox.content.plates.ShowRule;
import ru.pelraro.presentation.EventsAcceptor;
import ru.pelraro.presentation.Plate;
import ru.pelraro.presentation.PlateFactory;
import ru.pelraro.utils.CollectionUtils2;

public abstract class BasePlate implements Plate {
	protected final List<ShowRule> mShowRules = new ArrayList<>();
	protected String mId;
	protected String mTypeId;
	protected List<AdsStatistic> mStatistics = new ArrayList<>();

	@NonNull
	@Override
	public List<ShowRule> getShowRules() {
		// Filters on every call, so rule state changes take effect at once; getOriginRules exposes
		// the unfiltered list.
		return CollectionUtils2.filter(mShowRules, getType().getShownChecker().check(this));
	}

	@Override
	public void addShowRules(Collection<? extends ShowRule> showRules) {
		mShowRules.addAll(showRules);
	}

	@VisibleForTesting
	public List<ShowRule> getOriginRules() {
		return mShowRules;
	}

	@Override
	public PlateType getType() {
		return PlateType.create(mTypeId);
	}

	public void setTypeId(PlateType type) {
		this.mTypeId = type.toString();
	}

	protected String getTypeId() {
		return mTypeId;
	}

	public void setId(String id) {
		// Stored upper-cased under Locale.ENGLISH, so ids differing only in case compare equal
		// whatever the device locale.
		this.mId = id.toUpperCase(Locale.ENGLISH);
	}

	@Override
	public String getId() {
		return mId;
	}

	@NonNull
	@Override
	public List<String> getDomains() {
		return Collections.emptyList();
	}

	@Override
	public int getPlateTextId() {
		return 0;
	}

	@Override
	public int getConfirmBtnTextId() {
		return 0;
	}

	@Override
	public List<AdsStatistic> getStatistics() {
		return mStatistics;
	}

	public void setStatistics(List<AdsStatistic> statistics) {
		// Clears, then copies into the plate's own list. Passing the list returned by
		// getStatistics empties it, because that is the same list.
		mStatistics.clear();
		mStatistics.addAll(statistics);
	}

	@NonNull
	@Override
	public PlateFactory getViewModelMapper() {
		return getType().getViewModelMapper();
	}

	@Nullable
	@Override
	public String getSocialShareType() {
		return null;
	}

	@Override
	public final void accept(EventsAcceptor.Event event) {
		for (ShowRule rule : getShowRules()) {
			rule.accept(event);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		BasePlate basePlate = (BasePlate) o;

		// Class, id and type id must all match.
		return mId.equals(basePlate.mId) && mTypeId.equals(basePlate.mTypeId);
	}

	@Override
	public int hashCode() {
		int result = mId.hashCode();
		result = 31 * result + mTypeId.hashCode();
		return result;
	}
}
