/*
 * Holds the static and dynamic map server URLs, and its setters replace either URL after
 * construction. Both constructors take the dynamic URL first but pass the static URL first to the
 * base class.
 */
package com.garteren.android.adacmap.mapextensions;

import com.garteren.android.map.remote.io.MapServerSettings;

import java.net.MalformedURLException;
import java.net.URL;

public class ADACMapsServerSettings extends MapServerSettings {
    public ADACMapsServerSettings(URL dynamicServerUrl, URL staticServerUrl) {
        super(staticServerUrl, dynamicServerUrl);
    }

    public ADACMapsServerSettings(String dynamicServerUrl, String staticServerUrl) throws MalformedURLException {
        super(staticServerUrl, dynamicServerUrl);
    }

    public void setStaticServerUrl(URL url) { staticServerUrl = url; }
    public void setDynamicServerUrl(URL url) { dynamicServerUrl = url; }
}
