package com.garteren.android.adacmap;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hauptkategorie für die POIs. Enthält Unterkategorien.
 */
public class ADACPOICategory extends ADACPOICategoryBase {
    private String mPurchaseBundle;
    private String mFooterHeader;
    private String mFooterText;
    private String[] mFooterImages;
    private boolean mShowAllSwitch;
    /**
     * Null until setSubCategories is called; every aggregate method below loops over it, so it
     * must be set first.
     */
    private ADACPOISubCategory[] mSubCategories;

    /**
     * Erzeugt eine Kategorie für die POIs.
     *
     * @param id          Kategorie-ID für HURST
     * @param title       Überschrift in der POI-App
     * @param iconId      ID des Bildes für das Menü
     * @param bundle      Name des Abos für diese Kategorie
     * @param footerTitle Headline des Footers
     * @param footerText  Text des Footers
     * @param footerImages  Bilder-Ids des Footers
     * @param showAllSwitch Zeige den Schalter "alle Kategorien" im Auswahl-Dialog an
     */
    public ADACPOICategory(String id, String title, int iconId, String bundle, String footerTitle, String footerText, String[] footerImages, boolean showAllSwitch) {
        super(id, title, iconId);
        mPurchaseBundle = bundle;
        mFooterHeader = footerTitle;
        mFooterImages = footerImages;
        mFooterText = footerText;
        mShowAllSwitch = showAllSwitch;
    }

    /**
     * Liefert das Abo, das für diese Kategorie nötig ist.
     *
     * @return Name des Abos
     */
    public String getPurchaseBundle() {
        return mPurchaseBundle;
    }

    /**
     * Liefert die Überschrift für den Hinweis am unteren Ende des Dialoges.
     *
     * @return Überschrift des Hinweises
     */
    public String getFooterHeader() {
        return mFooterHeader;
    }

    /**
     * Liefert den Text für den Hinweis am unteren Ende des Dialoges.
     *
     * @return Text des Hinweises
     */
    public String getFooterText() {
        return mFooterText;
    }

    /**
     * Liefert die Bild-ids für den Hinweis am unteren Ende des Dialoges.
     *
     * @return Bild-Ids des Hinweises
     */
    public String[] getFooterImages() {
        return mFooterImages;
    }

    /**
     * Liefert, ob im Dialog der Schalter "alle Kategorien" angezeigt werden soll.
     *
     * @return true, wenn der Schalter angezeigt werden soll
     */
    public boolean getShowAllSwitch() {
        return mShowAllSwitch;
    }

    /**
     * Legt die Unterkategorien fest.
     *
     * @param subCategories Unterkategorien
     */
    public void setSubCategories(ADACPOISubCategory[] subCategories) {
        mSubCategories = subCategories;
    }

    /**
     * Liefert die Unterkategorien.
     *
     * @return Unterkategorien
     */
    public ADACPOISubCategory[] getSubCategories() {
        return mSubCategories;
    }

    @Override
    public boolean getSelected() {
        // True only if every subcategory is selected; an empty array yields true.
        for (ADACPOISubCategory subCat : mSubCategories) {
            if (! subCat.getSelected()) {
                return false;
            }

        }
        return true;
    }

    @Override
    public void saveSelected(boolean selected, SharedPreferences.Editor settingsEditor) {
        // Subcategories refuse a selection they are not entitled to, so getSelected can still be
        // false after saving true. Changes stay in the editor until the caller applies them.
        for (ADACPOISubCategory cat : mSubCategories) {
            cat.saveSelected(selected, settingsEditor);
        }
    }

    @Override
    public boolean getFavorite() {
        for (ADACPOISubCategory subCat : mSubCategories) {
            if (! subCat.getFavorite()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void saveFavorite(boolean favorite, SharedPreferences.Editor settingsEditor) {
        for (ADACPOISubCategory cat : mSubCategories) {
            cat.saveFavorite(favorite, settingsEditor);
        }
    }

    @Override
    public boolean getRestricted() {
        // True if any subcategory is members-only; an empty array yields false.
        for (ADACPOISubCategory subCat : mSubCategories) {
            if (subCat.getRestricted()) {
                return true;
            }

        }
        return false;
    }

    @Override
    public boolean getPurchasable() {
        // True while at least one subcategory can still be bought; bought ones no longer count.
        for (ADACPOISubCategory subCat : mSubCategories) {
            if (subCat.getPurchasable()) {
                return true;
            }

        }
        return false;
    }

    /**
     * Unlike getPurchasable, this also counts subcategories that are purchasable but already
     * bought.
     */
    public boolean getPurchasableOrPurchased() {
        for (ADACPOISubCategory subCat : mSubCategories) {
            if (subCat.getPurchasableOrPurchased()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Liefert die Id des Produkts für den Billing-Provider, mit dem Kunden freigeschaltet wird
     *
     * @param context Kontext
     * @return Product-id für google billing
     */
    @Override
    public String getProductId(Context context) {
        // Appends the lowercased bundle to the category's product id, e.g. id "Fuel" and bundle
        // "Plus" give prefix + ".fuel.plus". The bundle must be non-null here.
        return super.getProductId(context) + "." + mPurchaseBundle.toLowerCase();
    }
}
