package com.garteren.android.adacmap;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Unterkategorie für die POIs.
 */
public class ADACPOISubCategory extends ADACPOICategoryBase {
    private String mCategory;
    private String mGasKindId;
    private boolean mSelected;
    private boolean mFavorite;
    private boolean mRestricted;
    private boolean mAutoRefresh;
    private boolean mPurchasable;
    private boolean mObsolete;
    private String[] mPurchaseBundles;
    private boolean mPurchasedInLegacyVersion;
    /**
     * Only set by loadSettings; until it runs, a purchasable category counts as not bought.
     */
    private boolean mPurchased = false;

    /**
     * Erzeugt eine Unterkategorie für die POIs.
     *
     * @param id                      Kategorie-ID für HURST
     * @param title                   Überschrift in der POI-App
     * @param iconId                  ID des Bildes für das Menü
     * @param category                Kategorie für Hurst
     * @param gasKindId               Kraftstoff-Art als Id
     * @param restricted              true, wenn es für Mitglieder gedacht ist
     * @param autoRefresh             true, wenn die Daten regelmäßig aktualisiert werden sollen
     * @param purchasable             true, wenn diese Kategorie gekauft werden kann
     * @param purchaseBundles         Liste der Bundles, in denen diese Kategorie enthalten ist
     * @param purchasedInLegacyVersion true, wenn die Kategorie bereits in der alten Version gekauft wurde
     * @param obsolete                veraltet
     */
    public ADACPOISubCategory(String id, String title, int iconId, String category, String gasKindId, boolean restricted, boolean autoRefresh,
                              boolean purchasable, String[] purchaseBundles, boolean purchasedInLegacyVersion, boolean obsolete) {
        super(id, title, iconId);
        mCategory = category;
        mGasKindId = gasKindId;
        mRestricted = restricted;
        mAutoRefresh = autoRefresh;
        mPurchasable = purchasable;
        mPurchaseBundles = purchaseBundles;
        mPurchasedInLegacyVersion = purchasedInLegacyVersion;
        mObsolete = obsolete;
    }

    /**
     * Lädt die gespeicherten Einstellungen.
     */
    public void loadSettings(Context context, SharedPreferences settings, String mainCategoryId) {
        // Selection is read first so the purchase checks below can revoke it.
        String selectedKey = getSelectedKey();
        mSelected = settings.getBoolean(selectedKey, false);
        mFavorite = settings.getBoolean(getFavoriteKey(), false);
        if (mPurchasable) {
            // A purchase in the legacy version skips the stored purchase keys and the deselection
            // below.
            if (mPurchasedInLegacyVersion) {
                // bereits in der alten Version gekauft
                mPurchased = true;
            } else {
                // Bundle purchases are keyed by the main category id, so one bundle purchase
                // unlocks every subcategory that lists that bundle.
                mPurchased = settings.getBoolean(getPurchasedKey(context, mId, null), false);
                if (! mPurchased) {
                    // Wurde über ein Bundle der Hauptkategorie gekauft?
                    for (String bundle : mPurchaseBundles) {
                        if (settings.getBoolean(getPurchasedKey(context, mainCategoryId, bundle), false)) {
                            mPurchased = true;
                            break;
                        }
                    }
                }
                // The removal is applied at once so that a stale selection does not return on the
                // next start.
                if (mSelected && ! mPurchased) {
                    // nicht gekaufte Kategorie wieder abwählen
                    mSelected = false;
                    SharedPreferences.Editor settingsEditor = settings.edit();
                    settingsEditor.remove(selectedKey);
                    settingsEditor.apply();
                }
            }
        }
        // This also runs for non-purchasable categories, whose mPurchased is always false, so an
        // obsolete one of those is always deselected.
        if (mSelected && mObsolete && ! mPurchased) {
            // veraltete, nicht gekaufte Kategorie abwählen
            mSelected = false;
            SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.remove(selectedKey);
            settingsEditor.apply();
        }
    }

    /**
     * Liefert die Kategorie für Hurst.
     *
     * @return Katgorie innerhalb von Hurst
     */
    public String getCategory() {
        return mCategory;
    }

    /**
     * Liefert die Kraftstoff-Art bei Spritpreisen oder null.
     *
     * @return Kraftstoff-Art oder null für alle anderen Kategorien
     */
    public String getGasKindId() {
        return mGasKindId;
    }

    @Override
    public boolean getRestricted() {
        return mRestricted;
    }

    /**
     * Liefert, ob die Daten automatisch regelmäßig aktualisiert werden sollen.
     *
     * @return true, wenn die Daten regelmäßig aktualisiert werden sollen, sonst false
     */
    public boolean getAutoRefresh() {
        return mAutoRefresh;
    }

    @Override
    public boolean getPurchasable() {
        // True only while the category can be bought and has not been; getPurchasableOrPurchased
        // ignores the purchase state.
        return mPurchasable && ! mPurchased;
    }


    public boolean getPurchasableOrPurchased() {
        return mPurchasable;
    }

    @Override
    public boolean getSelected() {
        return mSelected;
    }

    @Override
    public void saveSelected(boolean selected, SharedPreferences.Editor settingsEditor) {
        // Selection is kept only if the category is bought, or is neither purchasable nor
        // obsolete; any other request is stored as deselected.
        boolean purchased = true;
        if (! mPurchased && mPurchasable) {
            purchased = false;
        }
        if (purchased && mObsolete && ! mPurchased) {
            purchased = false;
        }
        if (selected && purchased) {
            mSelected = true;
            settingsEditor.putBoolean(getSelectedKey(), true);
        } else {
            // Removing the key is equivalent to storing false, because loadSettings reads it with
            // a default of false.
            mSelected = false;
            settingsEditor.remove(getSelectedKey());
        }
    }

    @Override
    public boolean getFavorite() {
        return mFavorite;
    }

    @Override
    public void saveFavorite(boolean favorite, SharedPreferences.Editor settingsEditor) {
        mFavorite = favorite;
        if (favorite) {
            settingsEditor.putBoolean(getFavoriteKey(), true);
        } else {
            settingsEditor.remove(getFavoriteKey());
        }
    }

    public boolean getPurchased() {
        return mPurchased;
    }

    public boolean isObsolete() {
        return mObsolete;
    }

    /**
     * Keys depend only on the id, so subcategories with the same id share selection and favorite
     * state.
     */
    private String getSelectedKey() {
        return "poi_" + mId;
    }

    private String getFavoriteKey() {
        return "fav_" + mId;
    }
}
