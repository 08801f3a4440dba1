// Stand-in for com.android.support:preference-v7, which the registry does not serve: only what
// CustomCheckboxPreference calls. It is the framework's CheckBoxPreference, which binds the view
// itself, and hands the bound view on to onBindViewHolder.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreference extends android.preference.CheckBoxPreference
{
    public CheckBoxPreference(Context context)
    {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        // Here it is called from onBindView, while the support library's adapter calls it instead.
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        // The framework has bound the view already.
    }
}
