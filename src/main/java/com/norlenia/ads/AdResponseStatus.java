/*
 * The three outcomes an ad request can report to its listeners.
 */
package com.norlenia.ads;

/**
 * Outcome of an ad request, as told to AdListener and AdInterstitialListener.
 */
public enum AdResponseStatus {
    RESPONSE_OK,
    RESPONSE_ERROR,
    RESPONSE_EMPTY
}
