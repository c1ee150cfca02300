package com.garteren.android.map.remote.io;

import com.garteren.android.asynchttp.HttpUtils;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class serves for composing the tile service requests. Beside simply building the requests
 * by using the tile coordinates and a few settings to pass to the tile service, it also maintains
 * layer settings for the composition of the requests. Thus, some aspects of image rendering on the
 * tile server can be modified. This comprises which layers are to be displayed and whether the
 * generated images have a transparent background. Furthermore, the class provides the
 * corresponding setters and getters.
 */
public class RequestBuilder {

    private MapServerSettings serverSettings;
    private SessionHandler mSessionHandler;
    private HashMap<String, Boolean> layerVisibility;
    protected HashMap<String, ArrayList<String>> mPOICategories = new HashMap<String, ArrayList<String>>();
    protected boolean mTransparent = false;
    protected static long mmLastImageId;
    private String mProfileGroup;
    private boolean townVisible;

    private static final Pattern findAllDelimiters = Pattern.compile("\\?|&");
    private static final Pattern findAllEqualSigns = Pattern.compile("=");

    
    /**
     * Every layer starts visible only when useSession is true. townVisible mirrors the Town entry
     * and decides whether buildRequest uses the dynamic or the static request form.
     */
    public RequestBuilder(MapServerSettings serverSettings, boolean useSession, SessionHandler sessionHandler) {
        this.serverSettings = serverSettings;
        layerVisibility = new HashMap<String, Boolean>();
        layerVisibility.put("Town", useSession);
        layerVisibility.put("Street", useSession);
        layerVisibility.put("Border", useSession);
        layerVisibility.put("Height", useSession);
        layerVisibility.put("Other", useSession);
        layerVisibility.put("Rail", useSession);
        layerVisibility.put("Sea", useSession);
        layerVisibility.put("Water", useSession);
        layerVisibility.put("Woodland", useSession);
        layerVisibility.put("Land", useSession);
        layerVisibility.put("Bridge", useSession);
        layerVisibility.put("Tunnel", useSession);
        layerVisibility.put("Background", useSession);
        townVisible = useSession;
        mSessionHandler = sessionHandler;
    }
    
    /**
     * Query if a certain layer (type) is to be included in the composition of the requested images.
     * @param type the layer name
     * @return true if the given layer is displayed
     */
    public boolean isLayerVisible(String type) {
        // An unknown name throws instead of returning false. Known names are the ones seeded in
        // the constructor plus any added through setLayerVisible.
        Boolean result = layerVisibility.get(type);
        if (result == null) {
            throw new IllegalArgumentException("Unknown layer: " + type);
        }
        return result;
    }

    /**
     * Set if a certain layer (type) is to be included in the composition of the requested images.
     * @param type the layer name
     * @param newValue
     */
    public void setLayerVisible(String type, boolean newValue) {
        // townVisible is kept in step with the Town entry because buildRequest reads it directly.
        // Any other name is accepted and becomes a new layer entry.
        if (type.equals("Town")) {
            townVisible = newValue;
        }
        layerVisibility.put(type, newValue);
    }

    /**
     * Query if the images are requested with a transparent background.
     * @return true, if transparency is set
     */
    public boolean isTransparent() {
        return mTransparent;
    }

    /**
     * Set if the images are requested with a transparent background.
     * @param newValue
     */
    public void setTransparent(boolean newValue) {
        mTransparent = newValue;
    }

  
    public void addPOICategory(String country, String name) {
        ArrayList<String> categories = mPOICategories.get(country);
        if (categories == null) {
            categories = new ArrayList<String>();
            mPOICategories.put(country, categories);
        }
        categories.add(name);
    }

    /**
     * Removing a country's last name drops the country key, so hasPOICategories turns false once
     * every category is gone.
     */
    public void removePOICategory(String country, String name) {
        ArrayList<String> categories = mPOICategories.get(country);
        if (categories != null) {
            categories.remove(name);
            if (categories.size() == 0) {
                mPOICategories.remove(country);
            }
        }
    }

    public boolean hasPOICategories() {
        return (mPOICategories.size() > 0); 
    }
    
    public void setProfileGroup(String name) {
        mProfileGroup = name;
    }
    
    public String getProfileGroup() {
        return mProfileGroup;
    }
    
    /**
     * Build the URL for the service request of a map image. The desired area to display is specified
     * by its borders. In addition, the size of the desired image in pixels is passed.
     * @param left western border of image
     * @param top northern border
     * @param right eastern border
     * @param bottom southern border
     * @param width desired width of image in pixels
     * @param height desired height of image in pixels
     * @param loggingInfo 
     * @param version
     * @return the resulting url
     */
    public URI buildRequest(double left, double top, double right, double bottom,
            int width, int height, String loggingInfo, String version) {

        URL serverURL;
        StringBuilder request = new StringBuilder("MapServlet");
        
        // With Town visible, the request goes to the dynamic server with the session suffix after
        // "MapServlet" and a fresh imageId. Otherwise it goes to the static server without either.
        if (townVisible) {
            serverURL = serverSettings.getDynamicServerUrl();
            request.append(mSessionHandler.getServerPathSuffix());
            createImageId();
            request.append("?imageId=");
            request.append(mmLastImageId);
            request.append("&left=");
        }
        else {
            serverURL = serverSettings.getStaticServerUrl();
            request.append("?left=");
        }
        // Borders are sent as whole numbers by Math.round, e.g. 12.5 becomes 13 and -12.5 becomes
        // -12.
        request.append(Math.round(left));
        request.append("&top=");
        request.append(Math.round(top));
        request.append("&right=");
        request.append(Math.round(right));
        request.append("&bottom=");
        request.append(Math.round(bottom));
        request.append("&width=");
        request.append(width);
        request.append("&height=");
        request.append(height);

        if (mProfileGroup != null) {
            request.append("&profileGroup=");
            request.append(HttpUtils.encodeURIComponent(mProfileGroup));
        }
        if (mTransparent) {
            request.append("&transparent=true");
            // loggingInfo is only sent when the background is transparent and the request is
            // dynamic.
            if (townVisible) {
                request.append("&loggingInfo=" + HttpUtils.encodeURIComponent(loggingInfo));
            }
        }
        // version is only sent with static requests.
        if ((version != null) && (!townVisible)) {
        	request.append ("&version=" + HttpUtils.encodeURIComponent(version));
        }
        // compose the layer requests
        int compCountActive = 0;
        Set<String> keySet = layerVisibility.keySet();
        for (Iterator<String> iter = keySet.iterator(); iter.hasNext();) {
            String curKey = iter.next();
            if (layerVisibility.get(curKey)) {
                compCountActive++;
            }
        }
        // With 13 layers the threshold is 13/2 = 6. With 4 visible, the 4 visible ones are listed.
        // With 9 visible, the 4 hidden ones are listed. With none visible, all 13 are listed as
        // hidden. With all visible, no layer parameter is sent. Names follow HashMap iteration
        // order.
        boolean usePositive = compCountActive <= layerVisibility.size() / 2 && compCountActive != 0;
        if (compCountActive != layerVisibility.size()) {
            boolean apended = false;
            if (usePositive) {
                request.append("&visibleLayers=");
            }
            else {
                request.append("&hiddenLayers=");
            }
            for (Iterator<String> iter = keySet.iterator(); iter.hasNext();) {
                String curKey = iter.next();
                if (layerVisibility.get(curKey) == usePositive) {
                    if (!apended) {
                        apended = true;
                    }
                    else {
                        request.append(',');
                    }
                    request.append(curKey);
                }
            }
        }
        String poiCategories = encodePOICategories(width, height);

        if(poiCategories.length() > 0) {
            request.append("&poiCategories=");
            request.append(poiCategories);
        }
        try
        {	
        	String queryString = request.toString();
        	
        	// This turns the query into a path. For example, "MapServlet?left=1&top=2" becomes
        	// "MapServlet/left_1/top_2".
        	if (!townVisible) {
                // static requests are path based: '?' and '&' are replaced with '/',
                // '=' is replaced with '_'
                Matcher matcher = findAllDelimiters.matcher(queryString);
                String afterFirst = matcher.replaceAll("/");
                matcher = findAllEqualSigns.matcher(afterFirst);
                queryString = matcher.replaceAll("_");                 		
        	}
            // The string is resolved relative to serverURL, so the last path segment of serverURL
            // is replaced unless it ends with '/'.
            return new URL(serverURL, queryString).toURI();
        }
        catch (Exception e) {
            // Any conversion failure is rethrown unchecked, carrying the request text before the
            // static path rewrite.
            throw new IllegalStateException("Internal error - malformed url: " + request.toString(), e);
        }
	}

    /**
     * Each entry is written as country$name, joined by commas, and the whole string is encoded
     * once. For example, DE with a and b gives "DE$a,DE$b" before encoding. With no categories the
     * result is "", and buildRequest then omits the parameter. width and height are not used here.
     */
    protected String encodePOICategories(int width, int height) {
        if (mPOICategories.size() > 0) {
            StringBuilder val = new StringBuilder();
            
            for (String country: mPOICategories.keySet()){
                ArrayList<String> names = mPOICategories.get(country);
                for (String name : names) {
                    if (val.length() != 0) {
                        // at least one category has been appended
                        val.append(',');
                    }
                    val.append(country);
                    val.append('$');
                    val.append(name);
                }
            }
            
            return HttpUtils.encodeURIComponent(val.toString());
        }
        return "";
    }

    /**
     * creates an image id for global unique map position and size, used for temporary caching
     */
    protected void createImageId (){
        // Keeps the shared ids strictly increasing even for calls within the same millisecond or
        // after the clock steps back. For example, last 1000 and now 1000 gives 1001.
        long lTimestamp = System.currentTimeMillis ();
        if ( lTimestamp > mmLastImageId ) {
            mmLastImageId = lTimestamp;
        }
        else {
            mmLastImageId++;
        }           
    }

    public static long getLastImageId() {
        return mmLastImageId;
    }

}
