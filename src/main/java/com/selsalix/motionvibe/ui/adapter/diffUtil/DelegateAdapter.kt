package com.selsalix.motionvibe.ui.adapter.diffUtil

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of a [DelegateAdapter]: it names its layout and fills the row's view.
 */
interface DisplayableItem {
    val layoutId: Int
    fun bind(view: View)
}

/**
 * A list whose rows draw themselves; iterating it walks the items in order.
 */
class DelegateAdapter : RecyclerView.Adapter<DelegateAdapter.ViewHolder>(), Iterable<DisplayableItem> {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private val items = mutableListOf<DisplayableItem>()

    fun updateItems(newItems: List<DisplayableItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun isEmpty() = items.isEmpty()

    override fun iterator(): Iterator<DisplayableItem> = items.iterator()

    override fun getItemViewType(position: Int) = items[position].layoutId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = items[position].bind(holder.itemView)

    override fun getItemCount() = items.size
}
