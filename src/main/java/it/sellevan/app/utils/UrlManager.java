package it.sellevan.app.utils;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class UrlManager {

    private Bundle urls;
    private Boolean cacheDisabled;
    private String deviceLangCode;
    private String langCode;

    public UrlManager(String deviceLangCode, Bundle urls, Boolean disableCache)
    {
        this.deviceLangCode = deviceLangCode;
        // Only an exact "it" keeps Italian; every other code, e.g. "fr" or "IT", becomes "en".
        this.langCode = ( ! this.deviceLangCode.equals("it") ) ? "en" : "it" ;
        this.urls = urls;
        this.cacheDisabled = disableCache;
    }

    /**
     * Shorthand that leaves cache busting on; the argument is used as the device language code.
     */
    public UrlManager(String langCode, Bundle urls) {
        this(langCode, urls, true);
    }

    public String getBaseUrl() {
        return "http://" + this.urls.getString("base");
    }

    public String getJsonGatewayUrl() {
        return this.getBaseUrl() + this.urls.getString("jsongateway_url");
    }

    public String getInstrumentsListUrl() {
        HashMap<String, String> params = new HashMap<>();
        params.put("op", "allinstr150");

        String parameters = this.encodeParams(params);

        return this.getJsonGatewayUrl() + parameters;
    }

    private String getInstrumentsImageUrl() {
        return this.getBaseUrl() + this.urls.getString("instrument_images");
    }

    public String getInstrumentImageUrl(String cid) {
        // For cid "42" this gives base + images path + "42.png", followed by ?_dc=<current millis>
        // when cache is disabled.
        String retVal = this.getInstrumentsImageUrl() + cid + ".png";
        if (this.cacheDisabled) {
            retVal += String.format("?_dc=%d", new Date().getTime());
        }
        return retVal;
    }

    public String getInstrumentBigImageUrl(String cid) {
        // The large variant prefixes the cid with "big" and uses .jpg, e.g. big42.jpg.
        String retVal = this.getInstrumentsImageUrl() + "big" + cid + ".jpg";
        if (this.cacheDisabled) {
            retVal += String.format("?_dc=%d", new Date().getTime());
        }
        return retVal;
    }

    public String getInstrumentProtocolUrl(String cid) {

        HashMap<String, String> params = new HashMap<>();
        params.put("op", "protocol");
        params.put("id", cid);

        String parameters = this.encodeParams(params);

        return this.getJsonGatewayUrl() + parameters;
    }

    public String getShowCloudUrl(String userId, String sessionToken) {

        HashMap<String, String> params = new HashMap<>();
        params.put("op", "showcloud");
        params.put("u", userId);
        params.put("tkn", sessionToken);

        String parameters = this.encodeParams(params);

        return this.getJsonGatewayUrl() + parameters;
    }

    public String getDownloadItemUrl(String userId, String sessionToken, String cid) {

        HashMap<String, String> params = new HashMap<>();
        params.put("op", "downloaditem");
        params.put("u", userId);
        params.put("tkn", sessionToken);
        params.put("item", cid);

        String parameters = this.encodeParams(params);

        return this.getJsonGatewayUrl() + parameters;
    }

    public String getDeteteItemUrl(String userId, String sessionToken, String cid) {

        HashMap<String, String> params = new HashMap<>();
        params.put("op", "deleteclouditem");
        params.put("u", userId);
        params.put("tkn", sessionToken);
        // This operation names the item parameter cid, whereas downloaditem uses item.
        params.put("cid", cid);

        String parameters = this.encodeParams(params);

        return this.getJsonGatewayUrl() + parameters;
    }

    public String getLoginUrl(String username, String password, String token) {

        HashMap<String, String> params = new HashMap<>();
        params.put("op", "login");
        params.put("platform", "android");
        params.put("username", username);
        params.put("password", password);
        params.put("tkn", token);

        String parameters = this.encodeParams(params);

        return this.getJsonGatewayUrl() + parameters;
    }

    public String getForgotUrl(String username) {

        HashMap<String, String> params = new HashMap<>();
        params.put("op", "forgot");
        params.put("username", username);

        String parameters = this.encodeParams(params);

        return this.getJsonGatewayUrl() + parameters;
    }

    /**
     * Adds lang first, then each map entry in HashMap iteration order, which is not insertion
     * order, then _dc. Names and values are only trimmed and are inserted as they are; a null
     * value throws NullPointerException at trim. Because lang is always added, the result always
     * starts with '?', e.g. ?lang=en&op=forgot&username=bob, where the order after lang may
     * differ.
     */
    private String encodeParams(HashMap<String, String> params) {

        ArrayList<String> parts = new ArrayList<>();

        parts.add( String.format("lang=%s", this.langCode) );

        for (String paramName : params.keySet()) {
            String paramValue = params.get(paramName);
            parts.add( String.format("%s=%s", paramName.trim(), paramValue.trim() ) );
        }

        // The timestamp changes every millisecond, so repeated calls yield distinct URLs that
        // caches treat as new.
        if ( this.cacheDisabled )
            parts.add( String.format("_dc=%d", new Date().getTime()));

        String retVal = TextUtils.join("&", parts );
        if ( ! retVal.isEmpty() )
            retVal = "?" + retVal;

        return retVal;

    }
}
