// Stand-in for com.android.support:preference-v7, which the registry does not serve: the holder of
// a bound preference view, with the one lookup that CustomCheckboxPreference calls.
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder
{
    PreferenceViewHolder(View itemView)
    {
        super(itemView);
    }

    public View findViewById(int id)
    {
        // Uncached, unlike the support library.
        return itemView.findViewById(id);
    }
}
