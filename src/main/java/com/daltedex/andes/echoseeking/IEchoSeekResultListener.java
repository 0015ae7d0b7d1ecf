/*
 * Callbacks for an echo-seek search, together with the match outcomes and failure reasons it can
 * report.
 */
package com.daltedex.andes.echoseeking;

public interface IEchoSeekResultListener
{
    public enum EchoSeekMatchResult
    {
        SUCCESS,
        TIMEOUT,
        FAILED,
    }

    public enum EchoSeekFailedReason
    {
        USER_CANCEL,
        MATCH_FAILED,
        UNKNOWN,
        NO_CANDIDATE,
        TIME_OUT,
        NO_MEMBER,
    }

    /**
     * Every callback has an empty default body, so an implementer overrides only the ones it
     * needs.
     */
    default void onEchoSeekCompleted(EchoSeekMatchResult result, EchoSeekResult[] resultList) {}

    default void onEchoSeekSuccess(String candidateId) {}

    default void onEchoSeekFailed(EchoSeekFailedReason reason) {}
}
