/*
 * Callbacks an analysis run sends to its listener: whether it can be cancelled, time updates,
 * status text and completion.
 */
package com.prinodex.h4j.analysis;

import java.util.EventListener;

public interface AnalysisListener extends EventListener {

	void setCancelable(boolean cancelable);

	void complete();

	void updateTime(String time, String elapse);

	void status(String text);

}
