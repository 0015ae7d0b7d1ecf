/*
 * INSTANT renews the URL signature on every load; NORMAL renews it daily.
 */
package com.daltedex.andes.integration.glide.imageloader;

public enum RequestPriority
{
    INSTANT,
    NORMAL;
}
