package com.daltedex.presentation.service.toast;

/** A presentation with no view: only its action runs. */
public class DummyToast extends PresentToast {
}
