package com.daltedex.presentation.service.toast;

/** An entry the host app adds to one of its own lists. */
public class ExtensionStaticToast extends PresentToast {
}
