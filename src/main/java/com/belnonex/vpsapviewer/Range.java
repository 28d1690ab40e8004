package com.belnonex.vpsapviewer;

/**
 * Index range with both ends inclusive; the fields are widened in place by callers.
 */
public class Range {

    public int start;
    public int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
