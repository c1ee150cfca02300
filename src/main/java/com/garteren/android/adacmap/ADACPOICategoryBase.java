package com.garteren.android.adacmap;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Basisklasse für eine POI-Kategorie.
 */
public abstract class ADACPOICategoryBase {
    protected String mId;
    protected String mTitle;
    protected int mIconId;

    /**
     * Erzeugt eine Kategorie für die POIs.
     *
     * @param id     Kategorie-ID für HURST
     * @param title  Überschrift in der App
     * @param iconId ID des Bildes für das Menü
     */
    public ADACPOICategoryBase(String id, String title, int iconId) {
        mId = id;
        mTitle = title;
        mIconId = iconId;
    }

    /**
     * Liefert die Id dieser Kategorie für Hurst.
     *
     * @return Id für hurst
     */
    public String getId() {
        return mId;
    }

    /**
     * Liefert die Überschrift der Kategorie.
     *
     * @return Name für das Menü
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Liefert die Resource-id des Icons.
     *
     * @return Bild-Id für das Menü
     */
    public int getIconId() {
        return mIconId;
    }

    /**
     * Liefert, ob diese POI-Kategorie ausgewählt ist.
     *
     * @return true, wenn sie ausgewählt ist
     */
    public abstract boolean getSelected();

    /**
     * Speichert einen veränderten Selektions-Status, damit er nach einem Neustart der App
     * weiter beibehalten wird.
     *
     * @param selected       neuer Status
     * @param settingsEditor Der Editor für die shared Settings, der die Änderungen in seinem
     *                       Puffer hält und später gespeichert wird.
     */
    public abstract void saveSelected(boolean selected, SharedPreferences.Editor settingsEditor);

    /**
     * Liefert, ob diese POI-Kategorie als Favorit gespeichert ist.
     *
     * @return true, wenn sie Favorit ist
     */
    public abstract boolean getFavorite();

    /**
     * Speichert einen veränderten Favoriten-Status, damit er nach einem Neustart der App
     * weiter beibehalten wird.
     *
     * @param favorite       neuer Status
     * @param settingsEditor Der Editor für die shared Settings, der die Änderungen in seinem
     *                       Puffer hält und später gespeichert wird.
     */
    public abstract void saveFavorite(boolean favorite, SharedPreferences.Editor settingsEditor);

    /**
     * Liefert, ob die POI-Kategorie nur für Mitglieder gedacht ist.
     *
     * @return true, wenn es für Mitglieder gedacht ist
     */
    public abstract boolean getRestricted();

    /**
     * Liefert, ob diese POI-Gruppe ein Produkt ist, also gekauft werden kann.
     *
     * @return true, wenn sie gekauft werden kann
     */
    public abstract boolean getPurchasable();

    /**
     * Liefert die Id des Produkts für den Billing-Provider, mit dem Kunden freigeschaltet wird
     *
     * @param context    Kontext
     * @param hurstCatId Kategorie-ID für HURST
     * @return Product-id für google billing
     */
    protected String getProductId(Context context, String hurstCatId) {
        // The members build uses its own prefix, so the same category id maps to a different
        // product in each build.
        if (Globals.isMembersVersion(context)) {
            return "de.renmeno.adacmapsformembers." + hurstCatId.toLowerCase();
        }
        else {
            return "de.renmeno.adacmaps." + hurstCatId.toLowerCase();
        }
    }

    /**
     * Liefert die Id des Produkts für den Billing-Provider, mit dem Kunden freigeschaltet wird
     *
     * @param context Kontext
     * @return Product-id für google billing
     */
    public String getProductId(Context context) {
        // Uses this category's own id; ADACPOICategory extends the result with its bundle.
        return getProductId(context, mId);
    }

    /**
     * Liefert den Eintrag in den SharedPreferences für einen Kauf einer Kategorie.
     *
     * @param context Kontext
     * @param id      Kategorie-ID für HURST
     * @param bundle  Name des Bundles (Abo) oder null für das gesamte
     * @return Schlüssel in den SharedPreferences
     */
    protected String getPurchasedKey(Context context, String id, String bundle) {
        // A null bundle keys a purchase of the category itself. Otherwise the bundle is appended
        // as given, not lowercased, e.g. id "Main" and bundle "Plus" give "iap_" + prefix +
        // ".main.Plus". Subcategories use this to look up bundle purchases of their main category.
        if (bundle == null) {
            return "iap_" + getProductId(context, id);
        } else {
            return "iap_" + getProductId(context, id) + "." + bundle;
        }
    }
}
