package com.daltedex.andes.tools.component;

import android.content.Intent;

/**
 * An activity that answers the activity command broadcast (e.g. "finish").
 */
public interface IActivityCommandResponder {

    boolean canRespondToCommandIntent(Intent intent);

    void onRespondToCommandIntent(Intent intent);
}
