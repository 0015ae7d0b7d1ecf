package com.daltedex.andes.actionmanager.facility.bugreport;

public interface IBugReportUploadListener {
    void onUploadFinished(int resultCode);
}
