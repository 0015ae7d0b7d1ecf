package com.daltedex.presentation.service.toast;

/** A notification in the status bar. */
public class StatusbarToast extends PresentToast {
}
