/*
 * Offers the three salutation choices as items for BasicDialogListFragment. Each choice ties a
 * display string resource to a first-name hint resource.
 */
package de.renmeno.accountlibrary.enums;

import android.content.Context;

import de.renmeno.accountlibrary.R;
import de.renmeno.accountlibrary.fragments.BasicDialogListFragment;

public enum Salutation implements BasicDialogListFragment.BasicDialogListFragmentAdapterItemListener {

    MALE(R.string.accountlibrary_registration_activity_salutation_male,
            R.string.accountlibrary_registration_activity_editText_first_name_hint),
    FEMALE(R.string.accountlibrary_registration_activity_salutation_female,
            R.string.accountlibrary_registration_activity_editText_first_name_hint),
    /**
     * COMPANY has its own hint resource, while MALE and FEMALE share one.
     */
    COMPANY(R.string.accountlibrary_registration_activity_salutation_company,
            R.string.accountlibrary_registration_activity_editText_first_name_hint_company);

    private int salutationStringId;
    private int hintStringId;

    /**
     * Shared by all three constants; getItemName reads through it, so it must be set before any
     * item name is asked for, or that call throws a NullPointerException.
     */
    public static Context context;

    Salutation(int salutationStringId, int hintStringId) {
        this.salutationStringId = salutationStringId;
        this.hintStringId = hintStringId;
    }

    public int getHintStringId() {
        return this.hintStringId;
    }

    @Override
    public String getItemName() {
        return context.getString(salutationStringId);
    }
}
