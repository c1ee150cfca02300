/*
 * Extends the generic map request builder with parameters for this map service. POI category
 * filters are turned into one encoded parameter that carries caller, resolution and map size for
 * every subcategory. Every map image request also gets labels and streets hidden. The resolution
 * set here is read during encoding, so it must be set before requests are built.
 */
package com.garteren.android.adacmap.mapextensions;

import android.content.Context;

import com.garteren.android.adacmap.Globals;
import com.garteren.android.asynchttp.HttpUtils;
import com.garteren.android.map.remote.io.MapServerSettings;
import com.garteren.android.map.remote.io.RequestBuilder;
import com.garteren.android.map.remote.io.SessionHandler;

import java.net.URI;

public class ADACMapsRequestBuilder extends RequestBuilder {
  public ADACMapsRequestBuilder(MapServerSettings settings,
      boolean usePOIIcons, SessionHandler session, Context context) {
    super(settings, usePOIIcons, session);
    mContext = context;
  }
  
  public int getResolution() { return mResolution; }
  public void setResolution(int resolution) { mResolution = resolution; }
  
  @Override
  protected String encodePOICategories(int mapWidth, int mapHeight) {
    // With no categories the method returns an empty string instead of encoding anything.
    if (mPOICategories.size() > 0) {
      StringBuilder param = new StringBuilder();
      for (String category : mPOICategories.keySet())
        for (String subCategory : mPOICategories.get(category)) {
          // Entries are comma separated. For category "A" with subcategory "b", a 300x200 map and
          // the default resolution, an entry reads
          // A$b&Caller=...&Height=200&Width=300@@@bbox=COORDWIN&mapSize=IMGSIZE.
          if (param.length() != 0)
            param.append(',');
          param.append(category);
          param.append('$');
          param.append(subCategory);
          
          // Append ADAC additional parameters
          param.append("&Caller=");
          param.append(Globals.getCallerParameter(mContext, true));
          // Resolution 160 is the initial value of mResolution and is left out of the entry; any
          // other value is appended.
          if (mResolution != 160) {
            param.append("&Resolution=");
            param.append(mResolution);
          }
          param.append("&Height=");
          param.append(mapHeight);
          param.append("&Width=");
          param.append(mapWidth);
          
          param.append("@@@bbox=COORDWIN&mapSize=IMGSIZE");
        }
      // The whole joined list is encoded as one URI component, so its ampersands and separators
      // stay inside a single parameter value.
      return HttpUtils.encodeURIComponent(param.toString());
    } else {
      return "";
    }
  }
  
  @Override
  public URI buildRequest(double minEasting, double minNorthing,
      double maxEasting, double maxNorthing, int imageWidth, int imageHeight,
      String projection, String style) {
    URI uri;
    try {
      uri = super.buildRequest(minEasting, minNorthing,
          maxEasting, maxNorthing, imageWidth, imageHeight,
          projection, style);
      // The flag is appended as one more query parameter. URI syntax errors and any failure of the
      // base builder are rethrown unchecked.
      uri = new URI(uri.toString() + "&hideLabelsAndStreets=true");
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
    return uri;
  }
  
  Context mContext;
  int mResolution = 160;
}
