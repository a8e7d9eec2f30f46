/*
 * Stand-in for the support library's PreferenceViewHolder, which no registry here serves: it
 * holds a preference's bound view.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    /**
     * No lookup cache, unlike the support library.
     */
    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
