/*
 * Holds the program-wide evaluator in a static field. Rules call checkType on it, so it must be
 * set before any rule is applied.
 */
package com.prinodex.share;

/**
 * Answers which report characteristics a patient has. The program sets the one in use in
 * evaluator at start; report rules ask it.
 */
public abstract class ReportCharacteristicEvaluator {

	public static ReportCharacteristicEvaluator evaluator;

	public abstract boolean checkType(ReportCharacteristic c, Object key);
}
