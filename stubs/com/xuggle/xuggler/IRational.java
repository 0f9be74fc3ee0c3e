/* Stand-in for the media library: a fraction, as FFmpeg's AVRational. */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avutil.AVRational;

import static org.bytedeco.ffmpeg.global.avutil.av_make_q;

public class IRational {

    private final int numerator;
    private final int denominator;

    private IRational(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public static IRational make(int numerator, int denominator) {
        return new IRational(numerator, denominator);
    }

    public int getNumerator() {
        return numerator;
    }

    public int getDenominator() {
        return denominator;
    }

    AVRational toAVRational() {
        return av_make_q(numerator, denominator);
    }
}
