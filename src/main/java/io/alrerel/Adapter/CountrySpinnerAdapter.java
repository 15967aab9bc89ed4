/*
 * Turns two parallel string arrays into spinner rows, each showing a flag drawable, found by name,
 * beside a country name.
 */
package io.alrerel.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.alrerel.R;

public class CountrySpinnerAdapter extends BaseAdapter {

    Context context;
    String[] flags;
    String[] countryNames;
    LayoutInflater inflter;

    public CountrySpinnerAdapter(Context applicationContext, String[] flags, String[] countryNames) {
        this.context = applicationContext;
        this.flags = flags;
        this.countryNames = countryNames;
        inflter = (LayoutInflater.from(applicationContext));
    }
    @Override
    public int getCount() {
        // The count comes from flags, so countryNames must hold at least as many entries.
        return flags.length;
    }

    @Override
    public Object getItem(int i) {
        // No item object or id is exposed, so callers map the selected position back into the
        // arrays.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        view = inflter.inflate(R.layout.country_spinner_item, null);
        ImageView icon = (ImageView) view.findViewById(R.id.imageView);
        TextView names = (TextView) view.findViewById(R.id.textView);
        // Each flag string is a drawable resource name; getIdentifier returns 0 when no drawable
        // has that name.
        icon.setImageResource(context.getResources().getIdentifier(flags[i], "drawable", context.getPackageName()));
        names.setText(countryNames[i]);
        return view;
    }
}
