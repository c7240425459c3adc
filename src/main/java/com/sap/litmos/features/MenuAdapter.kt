/*
 * Adapts an array of strings to RecyclerView rows inflated from menu_view. Every row shows its
 * string and carries it as a tag. All rows share the one click listener supplied by the caller.
 */
package com.sap.litmos.features

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sap.litmos.release.R

/**
 * Displays menu items
 */
class MenuAdapter(private val myDataset: Array<String>, val click: View.OnClickListener) :
    RecyclerView.Adapter<MenuAdapter.ViewHolder>() {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var txtOptionName: TextView = itemView.findViewById(R.id.options)
        var linOptions: LinearLayout = itemView.findViewById(R.id.linoptions)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself. The cast fails if
        // the layout root is not a LinearLayout.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.menu_view, parent, false) as LinearLayout
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.txtOptionName.text = myDataset[position]

        // The tag lets the shared listener read getTag(R.id.options) to tell which item was
        // tapped. A recycled holder has its tag overwritten on each bind.
        holder.linOptions.setTag(R.id.options, myDataset[position])
        holder.linOptions.setOnClickListener(click)
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }
}
