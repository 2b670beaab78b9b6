package com.selsalix.motionvibe.ui.adapter

import android.view.View
import android.widget.TextView
import com.selsalix.motionvibe.R
import com.selsalix.motionvibe.ui.adapter.diffUtil.DisplayableItem

/**
 * A link row of the account screen; a click hands back its title, url and whether it is native.
 */
class AccountLinkDisplayableItem(
    val title: String,
    val url: String,
    val isNative: Boolean,
    private val onClick: (String, String, Boolean) -> Unit
) : DisplayableItem {

    override val layoutId = R.layout.item_account_link

    override fun bind(view: View) {
        view.findViewById<TextView>(R.id.accountLinkTitle).text = title
        view.setOnClickListener { onClick(title, url, isNative) }
    }
}
