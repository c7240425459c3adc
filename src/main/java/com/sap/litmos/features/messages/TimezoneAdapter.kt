package com.sap.litmos.features.messages

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.sap.litmos.data.model.UserTimeZoneResponse
import com.sap.litmos.release.R

public class TimezoneAdapter(
    context: Activity,
    resouceId: Int,
    list: List<UserTimeZoneResponse>
) :
    ArrayAdapter<UserTimeZoneResponse>(context, resouceId, list) {
    internal var flater: LayoutInflater
    lateinit var timezonelist: List<UserTimeZoneResponse>

    init {
        flater = context.layoutInflater
        this.timezonelist = list
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = flater.inflate(R.layout.timezone_spinner, null) as LinearLayout
        }

        return createItemView(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = flater.inflate(R.layout.timezone_spinner, null) as LinearLayout
        }
        return createItemView(position, convertView, parent)
    }

    /**
     * The closed spinner and its drop-down both use timezone_spinner and show displayName.
     */
    private fun createItemView(position: Int, convertView: View, parent: ViewGroup): View {
        val item = getItem(position)
        val timezone = convertView.findViewById<TextView>(R.id.timezone)
        timezone.text = item!!.displayName
        return convertView
    }

    /**
     * Matches standardName against each entry's id. When nothing matches it returns 0, so an
     * unknown zone selects the first entry. That result looks the same as a real match at position
     * 0.
     */
    fun getPosition(standardName: String): Int {
        for (i in 0 until timezonelist.size) {
            if (standardName.equals(timezonelist[i].id)) {
                return i
            }
        }
        return 0
    }
}
