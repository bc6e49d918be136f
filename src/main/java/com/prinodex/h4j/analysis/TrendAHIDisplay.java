/*
 * AHI display for the trend view that, after the base setup, sets its info background to the
 * current patient's background colour.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.AHIDisplay;
import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.data.ApneaData;

public class TrendAHIDisplay extends AHIDisplay {
   public TrendAHIDisplay(final ApneaData data)  {
      super(data);
      getInfo().backgroundColor = ApplicationModelWithPatient.model().getCurrentPatient().cBack();
   }
}
