/*
 * A checkbox preference whose one change from CheckBoxPreference is letting its title wrap over
 * several lines instead of being cut to one.
 */
package com.zentatia.djminangremixoffline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);

        // The title view is looked up after the superclass binds the row; if the layout has no
        // view with that id, the title stays as bound.
        TextView view = (TextView)holder.findViewById(android.R.id.title);
        if (view != null)
        {
            view.setSingleLine(false);
        }
    }
}
