/*
 * Creates a UrlManager by copying three string resources into the Bundle keys that UrlManager
 * reads.
 */
package it.sellevan.app.utils;

import android.content.res.Resources;
import android.os.Bundle;

import it.sellevan.app.R;

public class UrlManagerBuilder {

    public static UrlManager buildFromResources(String langCode, Resources resources, Boolean disableCache)
    {
        Bundle urls = new Bundle();
        urls.putString("base", resources.getString(R.string.BASE_URL));
        urls.putString("instrument_images", resources.getString(R.string.INSTRUMENT_IMAGES_URL));
        urls.putString("jsongateway_url", resources.getString(R.string.JSONGATEWAY_URL));

        return new UrlManager(langCode, urls, disableCache);
    }

    /**
     * Same as the three-argument form with disableCache true, so every URL gets a _dc timestamp.
     */
    public static UrlManager buildFromResources(String langCode, Resources resources)
    {
        return buildFromResources(langCode, resources, true);
    }
}
