/*
 * A club row whose checked state lives on the item, so recycled views show each club's own state.
 */
package com.selsalix.motionvibe.ui.adapter

import android.view.View
import android.widget.CheckBox
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.api.model.Organization
import com.selsalix.motionvibe.ui.adapter.diffUtil.DisplayableItem

/**
 * A club that the member can check; checking it calls back with its organization.
 */
class CheckableClubDisplayableItem(
    val organization: Organization,
    private val clubCheckedChangeListener: (Organization) -> Unit
) : DisplayableItem {

    var isItemChecked = false

    override val layoutId = R.layout.item_checkable_club

    override fun bind(view: View) {
        view.findViewById<CheckBox>(R.id.clubCheckBox).apply {
            // Dropping the old listener first stops the isChecked assignment below from firing
            // another row's callback on a reused view.
            setOnCheckedChangeListener(null)
            text = organization.organizationName
            isChecked = isItemChecked
            setOnCheckedChangeListener { _, checked ->
                isItemChecked = checked
                // Unchecking only updates isItemChecked; it does not call back.
                if (checked) clubCheckedChangeListener(organization)
            }
        }
    }
}
