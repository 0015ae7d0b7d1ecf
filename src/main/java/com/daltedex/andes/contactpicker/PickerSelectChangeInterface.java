/*
 * Callback a picker uses to report that a row was tapped.
 */
package com.daltedex.andes.contactpicker;

public interface PickerSelectChangeInterface
{
    void onSelectedNumberChange(String primaryKey, String secondaryKey);
}
