package com.daltedex.andes.echoseeking;

public interface IEchoSeekResultListener
{
    public enum EchoSeekMatchResult
    {
        SUCCESS,
        TIMEOUT,
        FAILED,
    }

    void onEchoSeekCompleted(EchoSeekMatchResult result, EchoSeekResult[] resultList);
}
