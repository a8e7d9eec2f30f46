/*
 * Provides a checkbox preference whose title can wrap onto several lines. After the base class
 * binds the row, onBindViewHolder turns off single-line mode on the title view.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public
class CustomCheckboxPreference
    extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void
    onBindViewHolder(PreferenceViewHolder view) {

        super.onBindViewHolder(view);

        // If the row layout has no android.R.id.title view, the lookup returns null and the title
        // is left as the base class bound it.
        TextView title = (TextView) view.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
