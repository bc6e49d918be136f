package com.prinodex.share;

/**
 * oldVal may be null, so implementations must handle a value that had no predecessor.
 */
public interface FieldChangeListener {

   /**
    * Informs the listener that the user has changed a given field.
    *
    * @param key        field key
    * @param sect       field section
    * @param fieldID    field ID
    * @param oldVal     previous field value or null
    * @param currentVal current field value
    */
   void fieldChanged(final Key key, final Sect sect, final String fieldID,
                     final String oldVal, final String currentVal);

}
