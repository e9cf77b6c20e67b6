package ru.pelraro.mailbox.content;

import java.util.List;

/**
 * Makes the show-days sequences of the plate rules.
 */
public final class ShowDaysSequences {

    private ShowDaysSequences() {
    }

    /**
     * The listed days, then every {@code step} days after the last of them up to {@code end}
     * inclusive; with a step of 0 or less only the listed days. For example [1, 3] with end 11 and
     * step 4 gives 1, 3, 7, 11.
     *
     * @param beginDays the first days, sorted and without repeats
     */
    public static ShowDaysSequence newPredefinedDaysSequence(List<Integer> beginDays, int end, int step) {
        return new PredefinedDaysSequence(beginDays, end, step);
    }

    private static class PredefinedDaysSequence implements ShowDaysSequence {

        private final List<Integer> mBeginDays;
        private final int mEnd;
        private final int mStep;

        PredefinedDaysSequence(List<Integer> beginDays, int end, int step) {
            mBeginDays = beginDays;
            mEnd = end;
            mStep = step;
        }

        @Override
        public boolean isDayWithinSequence(int day) {
            return getIndexWithinSequence(day) >= 0;
        }

        @Override
        public int getIndexWithinSequence(int day) {
            int index = mBeginDays.indexOf(day);
            if (index >= 0 || mBeginDays.isEmpty() || mStep <= 0) {
                return index;
            }
            int lastBeginDay = mBeginDays.get(mBeginDays.size() - 1);
            int sinceLast = day - lastBeginDay;
            if (sinceLast > 0 && day <= mEnd && sinceLast % mStep == 0) {
                return mBeginDays.size() - 1 + sinceLast / mStep;
            }
            return -1;
        }
    }
}
