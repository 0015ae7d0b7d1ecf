/* Stand-in for DBFlow's Model: a row object that can store itself. */
package com.raizlabs.android.dbflow.structure;

public interface Model {

    void save();
}
