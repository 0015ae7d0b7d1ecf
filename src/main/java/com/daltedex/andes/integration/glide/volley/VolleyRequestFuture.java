package com.daltedex.andes.integration.glide.volley;

/**
 * The future a Volley request made by a {@link VolleyRequestFactory} delivers its result to.
 */
public class VolleyRequestFuture<T> {
}
