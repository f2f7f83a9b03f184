/*
 * Answers where EmojiImageSpan ranges begin and end in a Spanned text. The constructor reads each
 * span's start and end once and sorts the ranges by start, so later edits to the text are not
 * reflected. Both queries binary-search that array for the range that contains a position. The
 * search relies on the spans not overlapping.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

import android.text.Spanned;

import java.util.Arrays;

/**
 * Looks up the boundaries of emoji image spans in a Spanned text.
 */
final class EmojiBoundaryFinder {

    private static class Range implements Comparable {
        final int start;
        final int end;

        // Orders ranges by their start
        @Override
        public int compareTo(Object o) {
            return compareStart((Range)o);
        }

        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Subtraction gives the sign of the difference between starts; text offsets are
         * non-negative, so the result cannot overflow.
         */
        public int compareStart(Range o) {
            return this.start - o.start;
        }

    }

    private final Range[] ranges;

    public EmojiBoundaryFinder(Spanned spanned) {
        final int length = spanned.length();
        final EmojiImageSpan[] spans = spanned.getSpans(0, length, EmojiImageSpan.class);
        ranges = new Range[spans.length];
        for (int i = 0; i < spans.length; i++) {
            ranges[i] = new Range(spanned.getSpanStart(spans[i]), spanned.getSpanEnd(spans[i]));
        }
        Arrays.sort(ranges);
    }

    // position within emoji [start..end-1]
    public int getEnclosingSpanEnd(int position) {
        int idx = findSpanIndex(position);
        // Returns -1 when the position lies in no span: with ranges [2,4) and [6,8), position 3
        // gives 4 but position 5 gives -1.
        if (idx < 0) {
            return -1;
        }
        return ranges[idx].end;
    }

    /**
     * Only answers when the position is inside a span. With ranges [2,4) and [6,8), position 3
     * yields 6, while 5 yields -1, and 7 also yields -1 because no range follows.
     */
    public int getNextSpanStart(int position) {
        int idx = findSpanIndex(position);
        if (idx >= 0) {
            if (idx < ranges.length - 1) {
                return ranges[idx + 1].start;
            }
        }
        // Nothing found
        return -1;
    }

    private int findSpanIndex(int position) {
        // Binary search
        int first = 0;
        int last = ranges.length - 1;
        int middle = (first + last) >>> 1;

        Range range;

        while (first <= last) {
            range = ranges[middle];
            // Ranges are half-open, so a position equal to end falls outside this span.
            if ((position >= range.start) && (position < range.end)) {
                return middle;
            }
            // A range that ends at or before the position sends the search right; any other range
            // here starts after the position, so the search goes left.
            if (range.end <= position) {
                first = middle + 1;
            } else if (range.start > position) {
                last = middle - 1;
            }
            middle = (first + last) >>> 1;
        }
        return -1;
    }
}
