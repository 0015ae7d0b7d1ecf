package com.daltedex.andes.actionmanager.microcall;

public interface IMicroCallActionListener {
    void onPreExecuteAction();

    void onPostExecuteAction();
}
