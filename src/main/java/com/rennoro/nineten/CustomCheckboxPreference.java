/*
 * Lets the support CheckBoxPreference's title wrap onto several lines. Each constructor passes
 * straight to the parent, and binding lets the parent fill the row before single-line mode is
 * turned off on the title view.
 */
package com.rennoro.nineten;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CheckBoxPreference whose title may span multiple lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        // The parent bind runs first, so the row is fully set up before the title's line mode is
        // changed.
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // A row layout with no view under android.R.id.title gives null here, and the title change
        // is then skipped.
        if (title != null)
        {
            title.setSingleLine(false);
        }
    }
}
