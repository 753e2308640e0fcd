package com.caltetec.dsp;

/** Placeholder R class for the DSP library. */
public final class R {
    private R() {}
}
