/*
 * The image treatment GlideImageLoader applies: none, blurred or greyscale.
 */
package com.daltedex.andes.integration.glide.imageloader;

public enum RenderingEffect
{
    NORMAL,
    BLUR,
    GREY;
}
