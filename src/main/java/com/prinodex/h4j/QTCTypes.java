/*
 * Each constant computes a corrected QT from QT and RR. Since the ordinal is stored, reordering
 * the constants changes the meaning of stored choices.
 */
package com.prinodex.h4j;

/**
 * QT correction formulas, in the order of the QTcCalculation choices (Symbol.QTC_Options); a
 * patient stores the ordinal. Times are in seconds.
 */
public enum QTCTypes {
    Bazett {
        // QT 0.4 s at RR 0.64 s gives 0.4 / 0.8 = 0.5 s.
        double compute(double qt, double rr) { return qt / Math.sqrt(rr); }
    },
    Framingham {
        double compute(double qt, double rr) { return qt + 0.154 * (1.0 - rr); }
    },
    Fridericia {
        // QT 0.4 s at RR 0.512 s gives 0.4 / 0.8 = 0.5 s.
        double compute(double qt, double rr) { return qt / Math.cbrt(rr); }
    },
    Hodges {
        // 1.75 ms per beat per minute above 60
        double compute(double qt, double rr) { return qt + 0.00175 * (60.0 / rr - 60.0); }
    };

    /** The corrected QT of interval qt at RR interval rr. */
    abstract double compute(double qt, double rr);
}
