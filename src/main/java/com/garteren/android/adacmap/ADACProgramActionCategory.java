package com.garteren.android.adacmap;

import android.content.SharedPreferences;

/**
 * Unterkategorie, die Änderungen der Auswahl an einen Listener meldet.
 */
public class ADACProgramActionCategory extends ADACPOISubCategory {
    public interface OnSelectionChangedListener {
        void onSelectionChanged(ADACProgramActionCategory category);
    }

    /**
     * Holds a single listener; setting another replaces it, and null turns notifications off.
     */
    OnSelectionChangedListener mOnSelectionChangedListener = null;

    /**
     * Erzeugt eine Unterkategorie.
     *
     * @param id                       Kategorie-ID für HURST
     * @param title                    Überschrift in der POI-App
     * @param iconId                   ID des Bildes für das Menü
     * @param category                 Kategorie für Hurst
     * @param restricted               true, wenn es für Mitglieder gedacht ist
     * @param autoRefresh              true, wenn die Daten regelmäßig aktualisiert werden sollen
     * @param purchasable              true, wenn diese Kategorie gekauft werden kann
     * @param purchaseBundles          Liste der Bundles, in denen diese Kategorie enthalten ist
     * @param purchasedInLegacyVersion true, wenn die Kategorie bereits in der alten Version gekauft wurde
     * @param obsolete                 veraltet
     */
    public ADACProgramActionCategory(String id, String title, int iconId, String category, boolean restricted, boolean autoRefresh,
                                     boolean purchasable, String[] purchaseBundles, boolean purchasedInLegacyVersion, boolean obsolete) {
        // These categories have no fuel kind.
        super(id, title, iconId, category, null, restricted, autoRefresh,
                purchasable, purchaseBundles, purchasedInLegacyVersion, obsolete);
    }

    @Override
    public void saveSelected(boolean selected, SharedPreferences.Editor settingsEditor) {
        // Captured before the super call, because that call may change the selection.
        boolean wasSelected = getSelected();
        super.saveSelected(selected, settingsEditor);
        // Fires only on an actual change; e.g. selecting an unbought category leaves it deselected
        // and reports nothing. The editor has not been applied yet when the listener runs.
        if (getSelected() != wasSelected && mOnSelectionChangedListener != null) {
            mOnSelectionChangedListener.onSelectionChanged(this);
        }
    }

    void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        mOnSelectionChangedListener = listener;
    }
}
