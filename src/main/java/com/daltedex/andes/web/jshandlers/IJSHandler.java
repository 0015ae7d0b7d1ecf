/*
 * Empty marker interface that LiveVoteJSHandler and MagicVoiceJSHandler implement.
 */
package com.daltedex.andes.web.jshandlers;

public interface IJSHandler {
}
