/*
 * Shows detail pages in a WebView, either for one address passed as JSON or for up to 30 POI
 * entries parsed from a packed ID string and paged with next/previous buttons. Each POI page is
 * loaded from the details service URL. When it finishes loading, an injected script reads the
 * page's meta tags and sends them back through a custom URL that shouldOverrideUrlLoading
 * intercepts, and metaDataAvailable turns them into mCurrentAddress. mCurrentAddress drives the
 * bookmark button, the route button and the popup menu items, which stay disabled while it is
 * null. A change of URLs in the shared URL manager reloads the page that is showing.
 */
package com.garteren.android.adacmap.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.Globals;
import com.garteren.android.adacmap.POICategories;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.data.AddressSupport;
import com.garteren.android.adacmap.manager.URLManager;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;
import com.garteren.android.adacmap.widget.BookmarkNameDialog;
import com.garteren.android.asynchttp.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailViewFragment extends BaseFragment implements URLManager.URLsChangedListener
{
    /**
     * Opening half of an immediately invoked function; onPageFinished appends the request ID and
     * the closing parenthesis. The script navigates to the meta scheme with "id~x~y~name~category"
     * URI-encoded, or with an empty payload if x, y or name is missing. An empty payload splits
     * into one field, so metaDataAvailable drops it.
     */
    private static final String metaScript =
            ("(function(id) {" +
             "var metaTags = document.getElementsByTagName(\"head\")[0].getElementsByTagName(\"meta\");" +
             "var metaTagCount = metaTags.length;" +
             "for (var i = 0; i < metaTagCount; ++i) {" +
             "var metaTag = metaTags[i];" +
             "var metaName = metaTag.name;" +
             "if (metaName == \"meta_adac_position_x\") {" +
             "var x = metaTag.content;" +
             "} else if (metaName == \"meta_adac_position_y\") {" +
             "var y = metaTag.content;" +
             "} else if (metaName == \"meta_adac_poiname\") {" +
             "var name = metaTag.content;" +
             "} else if (metaName == \"meta_adac_Kategorie\") {" +
             "var category = metaTag.content;" +
             "}" +
             "}" +
             "if (x == null || y == null || name == null) {" +
             "window.location.href = \"adacmeta:\";" +
             "return;" +
             "}" +
             "window.location.href = \"adacmeta:\" + encodeURIComponent(id + \"~\" + x + \"~\" + y + \"~\" + name + \"~\" + category);" +
             "})(").intern();

    /**
     * One page of the POI list: the LID with its modifier character removed, and one POI ID
     * belonging to it.
     */
    private static class POIData
    {
        public POIData(String lid, String poiid)
        {
            LID = lid;
            POIID = poiid;
        }

        public String LID;
        public String POIID;
    }

    /**
     * Read by onCreateView, so setModal has to be called before the view is created for modal mode
     * to hide the bookmark, route and menu buttons.
     */
    private boolean mModal;
    private boolean mShowMapButton;
    /**
     * Stays null in address mode, where onCreateView returns before the list is built.
     */
    private ArrayList<POIData> mPOIData;
    /**
     * Index into mPOIData of the page showing; -1 until showPOIData runs, and it stays -1 in
     * address mode.
     */
    private int mCurrentPage = -1;
    private WebView mWebView;
    private TextView mHeaderTextView;
    private View mTopBarView;
    private ImageButton mBookmarkButton;
    /**
     * Incremented for each page load and passed into the injected script, so metaDataAvailable can
     * tell which load a meta report came from.
     */
    private int mWebContentID = 0;
    private String mCurrentPOIID;
    /**
     * Only onPageFinished for this exact URL injects the meta script. In address mode it stays
     * null, so no script runs there.
     */
    private String mCurrentURL = null;
    /**
     * Address of the shown content. In POI mode it is null until matching meta data arrives; in
     * address mode it is parsed from the arguments.
     */
    private JSONObject mCurrentAddress = null;
    /**
     * Non-null only while the popup menu is open, so synchronizeMenuItemsStatus can update items
     * the user is looking at.
     */
    private Menu mMenu = null;
    private URLManager mURLManager;

    public void setModal(boolean modal, boolean showMapButton)
    {
        mModal = modal;
        mShowMapButton = showMapButton;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Paired with the listener removal in onDestroyView.
        mURLManager = GlobalResources.getGlobalResources().getURLManager();
        mURLManager.addURLsChangedListener(this);

        if (mModal)
            setTitle("Details");

        mView = inflater.inflate(R.layout.detailview_fragment, container, false);

        mTopBarView = getActivity().getLayoutInflater().inflate(R.layout.detailview_fragment_topbar, null, false);
        setActionBarCustomView(mTopBarView);

        if (mModal && mShowMapButton)
        {
            // Tablets use the left-hand map button and other devices the right-hand one; only the
            // chosen button is made visible.
            int buttonID = R.id.MapButtonRight;
            if (AndroidUtil.isTablet(getActivity()))
                buttonID = R.id.MapButtonLeft;
            ImageButton mapButton = (ImageButton)mTopBarView.findViewById(buttonID);
            mapButton.setVisibility(View.VISIBLE);
            mapButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }

        mHeaderTextView = (TextView)mTopBarView.findViewById(R.id.DetailViewText);
        mBookmarkButton = (ImageButton)mTopBarView.findViewById(R.id.BookmarkButton);
        if (mModal)
            mBookmarkButton.setVisibility(View.GONE);
        mBookmarkButton.setOnClickListener(new View.OnClickListener()
         {
             public void onClick(View v)
             {
                 // The selected state means the address is already bookmarked. A click on an
                 // unselected button asks for a name through the dialog, and a click on a selected
                 // one removes the bookmark. Both paths resync the selected state afterwards.
                 if (!mBookmarkButton.isSelected())
                 {
                     BookmarkNameDialog dialog = new BookmarkNameDialog(getActivity(), GlobalResources.getGlobalResources().getBookmarks(), mCurrentAddress);
                     dialog.setDelegate(new BookmarkNameDialog.BookmarkNameDelegate()
                     {
                         public void bookmarksChanged()
                         {
                             syncBookmarkButtonSelectedState();
                         }
                     });
                     dialog.show();
                 }
                 else
                 {
                     GlobalResources.getGlobalResources().getBookmarks().removeBookmarkForAddress(mCurrentAddress);
                     syncBookmarkButtonSelectedState();
                 }
             }
         }
        );

        View routeTo = mTopBarView.findViewById(R.id.RouteButton);
        if (mModal)
            routeTo.setVisibility(View.GONE);
        routeTo.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    routeTo();
                }
            });

        View menuButton = mTopBarView.findViewById(R.id.MenuButton);
        if (mModal)
            menuButton.setVisibility(View.GONE);
        menuButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // A new popup is built on each click and inflated into mMenu before
                    // synchronizeMenuItemsStatus runs, so items open already enabled or disabled
                    // to match mCurrentAddress.
                    View contextMenuAnchor = ((ADACMapsContext)getActivity()).getContextMenuAnchor();

                    PopupMenu popupMenu = new PopupMenu(getActivity(), contextMenuAnchor);
                    MenuInflater menuInflater = popupMenu.getMenuInflater();
                    mMenu = popupMenu.getMenu();
                    menuInflater.inflate(R.menu.detailview_menu, mMenu);
                    synchronizeMenuItemsStatus();
                    popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener()
                    {
                        public void onDismiss(PopupMenu menu)
                        {
                            mMenu = null;
                        }
                    });
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            return onOptionsItemSelected(item);
                        }
                    });
                    popupMenu.show();
                }
            });

        mWebView = (WebView)findViewById(R.id.WebView);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Other pages that finish in this WebView, such as links loaded in place, get no
                // meta script.
                if (url.equals(mCurrentURL))
                    view.loadUrl("javascript:" + metaScript + mWebContentID + ")");
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Nine characters cut off the meta scheme prefix; the rest is decoded and handed
                // to metaDataAvailable.
                if (url.startsWith("adacmeta:"))
                {
                    metaDataAvailable(HttpUtils.decodeURIComponent(url.substring(9)));
                    return true;
                }

                if (url.startsWith("show-fullscreen:"))
                {
                    // Sixteen characters cut off the fullscreen prefix; the rest is a
                    // "/"-separated list of URI-encoded picture URLs, decoded one by one for
                    // FullscreenPictureFragment.
                    String[] urls = url.substring(16).split("/");
                    for (int i = 0, count = urls.length; i < count; ++i)
                        urls[i] = HttpUtils.decodeURIComponent(urls[i]);
                    BaseFragment fullscreen = new FullscreenPictureFragment();
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("com.garteren.android.adacmap.URLS", urls);
                    fullscreen.setArguments(bundle);
                    startFragment(R.id.FullscreenContainer, fullscreen, "FullscreenPictureFragment");
                    return true;
                }

                // Consumed so the WebView neither loads it nor hands it to another app.
                if (url.startsWith("show-gas-price-form:"))
                    return true;

                if (url.contains("DetailInfo.aspx") || url.contains("adac-tv"))
                {
                    if (url.contains("adac-tv"))
                    {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.parse(url), "video/*");
                        startActivity(i);
                        return true;
                    }
                    return false;
                }
                else
                {
                    // One specific host is allowed to load inside the WebView; every other URL
                    // opens through an ACTION_VIEW intent.
                    if (url.contains("mobile.hrs.com"))
                        return false;

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }
        });

        ViewGroup layout = (ViewGroup)mTopBarView.findViewById(R.id.PageButtons);

        // An ADDRESS argument selects address mode, which returns early. Without it, the POIID
        // argument is required.
        String departureJSON = getArguments().getString("com.garteren.android.adacmap.ADDRESS");
        if (departureJSON != null)
        {
            try
            {
                mCurrentAddress = new JSONObject(departureJSON);
            }
            catch (JSONException e)
            {
                // Malformed address JSON is treated as a programming error rather than shown as an
                // empty page.
                throw new RuntimeException("Illegal address for detail view", e);
            }
            synchronizeMenuItemsStatus();
            layout.setVisibility(View.INVISIBLE);
            // showAddress starts the load and reports whether this address may be bookmarked.
            mBookmarkButton.setEnabled(showAddress());
            syncBookmarkButtonSelectedState();
            return mView;
        }
        else
        {
            // In POI mode the bookmark button stays disabled until showPOIData and
            // metaDataAvailable provide an address.
            mBookmarkButton.setSelected(false);
            mBookmarkButton.setEnabled(false);
            synchronizeMenuItemsStatus();
        }

        mPOIData = new ArrayList<POIData>();

        String poiidPair = getArguments().getString("com.garteren.android.adacmap.POIID");
        // This special value becomes a single page that showPOIData loads from a local asset file
        // instead of the service.
        if ("PictureTest".equals(poiidPair))
            mPOIData.add(new POIData(poiidPair, poiidPair));
        else
        {
            // Expected format is entries split by "]", each "<modifier><lid>:<poiid>|<poiid>…".
            // For example "aL1:10|11]bL2:20" gives (L1,10), (L1,11), (L2,20). Entries without
            // exactly one ":", or with a LID part shorter than two characters, are skipped, as are
            // empty POI IDs.
            String[] fields = poiidPair.split("\\]");
            for (int i = 0, fieldCount = fields.length; i < fieldCount; ++i)
            {
                String poiField = fields[i];
                if (poiField.length() <= 0)
                    continue;
                String[] lidAndPOIIDs = poiField.split(":");
                if (lidAndPOIIDs.length != 2)
                    continue;

                String lidWithModifier = lidAndPOIIDs[0];

                if (lidWithModifier.length() < 2)
                    continue;
                String lid = lidWithModifier.substring(1); // skip the leading modifier character

                String[] poiids = lidAndPOIIDs[1].split("\\|");
                for (String poiid: poiids)
                {
                    if (poiid.length() > 0)
                    {
                        mPOIData.add(new POIData(lid, poiid));
                        // The list is capped at 30 pages; setting i to the last index makes the
                        // outer loop's ++i end it as well.
                        if (mPOIData.size() >= 30)
                        {
                            i = fieldCount - 1; // exit outer loop
                            break;
                        }
                    }
                }
            }
        }

        int pageCount = mPOIData.size();
        if (pageCount > 0)
            showPOIData(0);

        // The paging buttons are hidden when there is at most one page.
        if (pageCount < 2)
            layout.setVisibility(View.INVISIBLE);
        else
        {
            ((ImageButton)mTopBarView.findViewById(R.id.DetailViewNext)).setOnClickListener(new View.OnClickListener()
             {
                 public void onClick(View v)
                 {
                     int pageCount = mPOIData.size();
                     if (mCurrentPage >= 0 && pageCount > 0)
                     {
                         int newPage = mCurrentPage + 1;
                         // Paging wraps around: next from the last page goes to page 0, and
                         // previous from page 0 goes to the last page.
                         if (newPage >= pageCount)
                             newPage = 0;
                         showPOIData(newPage);
                     }
                 }
             }
             );
            ((ImageButton)mTopBarView.findViewById(R.id.DetailViewPrevious)).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    int pageCount = mPOIData.size();
                    if (mCurrentPage >= 0 && pageCount > 0)
                    {
                        int newPage = mCurrentPage - 1;
                        if (newPage < 0)
                            newPage = pageCount - 1;
                        showPOIData(newPage);
                    }
                }
            }
            );

            // Show note, if number of POIIDs was limited
            if (pageCount >= 30)
            {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The flag is stored before the dialog is shown, so the note appears at most once
                // per installation, even if the dialog is not confirmed.
                if (!sharedPreferences.getBoolean("poiIDLimitNoteShown", false))
                {
                    SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
                    sharedPrefsEditor.putBoolean("poiIDLimitNoteShown", true);
                    sharedPrefsEditor.apply();

                    AlertDialogBuilder alertBuilder = new AlertDialogBuilder(getActivity());
                    alertBuilder.setTitle("Hinweis");
                    alertBuilder.setMessage("Es werden nur die ersten 30 Info-Seiten angezeigt. Zoomen Sie für eine genauere Auswahl bitte näher heran.");
                    alertBuilder.setPositiveButton("OK", null);
                    alertBuilder.show();
                }
            }
        }

        return mView;
    }

    /**
     * Loads the address into the WebView and returns whether bookmarking is allowed. It is true
     * for a plain address, which is rendered from a local HTML template. A POI address loads its
     * service page by ID and category and returns false when the category does not allow
     * bookmarks.
     */
    private boolean showAddress()
    {
        JSONObject object = mCurrentAddress;
        String POIID = object.optString("POIID", null);

        if (POIID == null)
        {
            InputStream in = null;
            String address;

            try
            {
                in = getActivity().getAssets().open("address.html");
                address = IOUtils.toString(in, "UTF-8");
            }
            catch (IOException e)
            {
                throw new RuntimeException("Cannot read asset " + "address.html", e);
            }
            finally
            {
                IOUtils.closeQuietly(in);
            }

            // Escapes "&" before "<" so the "&" added by "&lt;" is not escaped a second time.
            String formattedAddress =
                    AddressSupport.formatAddressOnOneLine(mCurrentAddress).replaceAll("&", "&amp;")
                                                                          .replaceAll("<", "&lt;");
            // Replaces the placeholder span with the escaped address. quoteReplacement keeps "$"
            // and "\" in the address literal. Since "." does not match line breaks, the start and
            // end markers must be on the same line of the template.
            address = address.replaceAll("<!-- \\$ADDRESS\\$ -->.*<!-- -->", Matcher.quoteReplacement(formattedAddress));

            // A null base URL means this content never equals mCurrentURL, so no meta script runs
            // on it.
            mWebView.loadDataWithBaseURL(null, address, "text/html", "UTF-8", null);
        }
        else
        {
            // optString without a default yields an empty string when the category is missing,
            // which is then sent as an empty "Kategorie" parameter.
            String category = mCurrentAddress.optString("POICategory");

            String url = mURLManager.getString("poidetails-service");
            StringBuilder builder = new StringBuilder();
            // If the service URL is not known yet, the request is only the query string.
            // onURLsChanged reloads once the URL arrives.
            if (url != null)
                builder.append(url);
            builder.append("?id=");
            builder.append(HttpUtils.encodeURIComponent(POIID));
            builder.append("&Kategorie=");
            builder.append(HttpUtils.encodeURIComponent(category));

            appendAdditionalParams(builder);

            mWebView.loadUrl(builder.toString());

            if (category == null || !POICategories.bookmarkAllowedForCategory(getActivity(), category))
                return false;
        }

        return true;
    }

    /**
     * Switches to the given page index, which must be valid for mPOIData. It builds the page URL
     * and clears the previous address and bookmark state until new meta data arrives, then starts
     * the load.
     */
    private void showPOIData(int page)
    {
        mCurrentPage = page;

        int pageCount = mPOIData.size();
        // The header counter is 1-based, e.g. page index 2 of 5 shows "3 / 5", and it is left
        // untouched for a single page.
        if (pageCount > 1)
            mHeaderTextView.setText((mCurrentPage + 1) + " / " + pageCount);

        POIData data = mPOIData.get(mCurrentPage);
        mCurrentPOIID = data.POIID;

        if ("PictureTest".equals(mCurrentPOIID))
            mCurrentURL = "file:///android_asset/" + mCurrentPOIID + ".html";
        else
        {
            String url = mURLManager.getString("poidetails-service");
            StringBuilder builder = new StringBuilder();
            if (url != null)
                builder.append(url);
            builder.append("?id=");
            builder.append(HttpUtils.encodeURIComponent(mCurrentPOIID));
            builder.append("&lid=");
            builder.append(HttpUtils.encodeURIComponent(data.LID));

            appendAdditionalParams(builder);
            mCurrentURL = builder.toString();
        }

         // Meta data reported for previously loaded pages is ignored from now on
        ++mWebContentID;

        // Cleared before loading so the bookmark and route actions cannot act on the previous
        // page's address.
        mCurrentAddress = null;
        mBookmarkButton.setEnabled(false);
        mBookmarkButton.setSelected(false);
        synchronizeMenuItemsStatus();

        mWebView.loadUrl(mCurrentURL);
    }

    /**
     * Adds the query parameters shared by both service requests. For example, a 320 dpi screen
     * adds "&Caller=android&Resolution=320" and a 160 dpi screen adds only "&Caller=android". Then
     * one Version value is added, picked by checking the gas-price variant first, then the members
     * variant.
     */
    private void appendAdditionalParams(StringBuilder builder)
    {
        builder.append("&Caller=android");
        int dpi = getResources().getDisplayMetrics().densityDpi;
        if (dpi != 160)
        {
            builder.append("&Resolution=");
            builder.append(dpi);
        }

        if (Globals.isGasPriceVersion(getActivity()))
            builder.append("&Version=gasprices");
        else if (Globals.isMembersVersion(getActivity()))
            builder.append("&Version=mapsformembers");
        else
            builder.append("&Version=maps");
    }

    /**
     * Handles the decoded "id~x~y~name~category" report from the injected script. Anything other
     * than exactly five fields is dropped, as is a category that does not allow bookmarks or a
     * report whose ID is not the current mWebContentID. A valid report becomes the new
     * mCurrentAddress and enables the bookmark and route actions.
     */
    private void metaDataAvailable(String aData)
    {
        String[] fields = aData.split("~");
        if (fields.length != 5)
            return;

        String category = fields[4];
        if (category == null || !POICategories.bookmarkAllowedForCategory(getActivity(), category))
            return;

        try
        {
            int requestID = Integer.valueOf(fields[0]);
            // The ID check comes before building the address, so a report from an earlier page
            // cannot overwrite the current page's address.
            if (requestID != mWebContentID)
                return;

            double x = Double.valueOf(fields[1]);
            double y = Double.valueOf(fields[2]);

            mCurrentAddress = new JSONObject();
            try
            {
                mCurrentAddress.put("Point1_X", x);
                mCurrentAddress.put("Point1_Y", y);
                mCurrentAddress.put("Label", fields[3]);
                // The POI ID comes from the page selected on the Java side, not from the script's
                // report.
                mCurrentAddress.put("POIID", mCurrentPOIID);
                mCurrentAddress.put("POICategory", category);
            }
            catch (JSONException e)
            {
                throw new IllegalStateException("Unexpected JSONException", e);
            }
            mBookmarkButton.setEnabled(true);
            syncBookmarkButtonSelectedState();
            synchronizeMenuItemsStatus();
        }
        catch (NumberFormatException e){} // malformed meta data is ignored
    }

    /**
     * Enables the route button, and the route and aerial view items of an open popup, exactly when
     * an address is known.
     */
    private void synchronizeMenuItemsStatus()
    {
        boolean enabled = (mCurrentAddress != null);
        mTopBarView.findViewById(R.id.RouteButton).setEnabled(enabled);

        if (mMenu == null)
            return;

        MenuItem routeFrom = mMenu.findItem(R.id.RouteFrom);
        MenuItem routeTo = mMenu.findItem(R.id.RouteTo);
        MenuItem aerialView = mMenu.findItem(R.id.AerialView);

        routeFrom.setEnabled(enabled);
        routeTo.setEnabled(enabled);
        aerialView.setEnabled(enabled);
    }

    @Override
    public void onDestroyView()
    {
        // Stops any load still running, so no page callbacks arrive after the view is gone.
        mWebView.stopLoading();
        mMenu = null;
        mURLManager.removeURLsChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.RouteFrom:
                if (mCurrentAddress != null)
                {
                    routeFrom();
                    return true;
                }
                break;

            case R.id.RouteTo:
                if (mCurrentAddress != null)
                {
                    routeTo();
                    return true;
                }
                break;

            // Unlike the route items, this case falls through to the superclass result even after
            // opening the aerial view.
            case R.id.AerialView:
                if (mCurrentAddress != null)
                    aerialView();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onURLsChanged(JSONObject urls)
    {
        // Only a change to the details service URL matters, because both load paths build their
        // request from it.
        if (!urls.has("poidetails-service"))
            return;

        // mCurrentPage is -1 in address mode and when no POI entry was found; otherwise a POI page
        // is showing.
        if (mCurrentPage != -1)
            showPOIData(mCurrentPage);
        else if (mCurrentAddress != null)
        {
            JSONObject object = mCurrentAddress;
            String POIID = object.optString("POIID", null);
            // A plain address without a POI ID is rendered from the local template and does not
            // depend on the service URL, so it is not reloaded.
            if (POIID != null)
                showAddress();
        }
    }

    /**
     * Stores the label as search text and the whole address JSON as search result under the
     * route-start preference keys. It then finishes with RESULT_OK; routeTo does the same for the
     * destination keys.
     */
    private void routeFrom()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();

        sharedPrefsEditor.putString("routeEntry.routeFrom.searchText", mCurrentAddress.optString("Label"));
        sharedPrefsEditor.putString("routeEntry.routeFrom.searchResult", mCurrentAddress.toString());
        sharedPrefsEditor.apply();

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Also used by the top-bar route button, which synchronizeMenuItemsStatus keeps disabled while
     * mCurrentAddress is null.
     */
    private void routeTo()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();

        sharedPrefsEditor.putString("routeEntry.routeTo.searchText", mCurrentAddress.optString("Label"));
        sharedPrefsEditor.putString("routeEntry.routeTo.searchResult", mCurrentAddress.toString());
        sharedPrefsEditor.apply();

        setResult(Activity.RESULT_OK);
        finish();
    }

    private void aerialView()
    {
        AerialViewFragment viewFragment = new AerialViewFragment();

        Bundle bundle = new Bundle();
        // Passes the address under the same argument key this fragment reads in address mode.
        bundle.putString("com.garteren.android.adacmap.ADDRESS", mCurrentAddress.toString());
        viewFragment.setArguments(bundle);

        startFragment(viewFragment, "AerialViewFragment");
    }

    /**
     * Scrolls to the top first, so the reloaded page starts at its beginning.
     */
    public void reload()
    {
        mWebView.scrollTo(0, 0);
        mWebView.reload();
    }

    /**
     * The button shows as selected when the shared bookmarks already hold an entry for
     * mCurrentAddress.
     */
    private void syncBookmarkButtonSelectedState()
    {
        mBookmarkButton.setSelected(GlobalResources.getGlobalResources().getBookmarks().getBookmarkForAddress(mCurrentAddress) != null);
    }
}
