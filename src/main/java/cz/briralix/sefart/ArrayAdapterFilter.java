package cz.briralix.sefart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.briralix.sefart.filters.EnumFilters;

import java.util.ArrayList;

/**
 * Row adapter that shows each filter's icon and label. The 0 resource id given to super is never
 * used, because getView always inflates adapter_filter itself.
 */
public class ArrayAdapterFilter extends ArrayAdapter<EnumFilters> {

    public ArrayAdapterFilter(Context context, ArrayList<EnumFilters> filters) {
        super(context, 0, filters);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get data item for this position
        EnumFilters myListItem = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // attachToRoot is false because the list attaches the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_filter, parent, false);
        }

        // Now find the layout elements
        TextView itemTextView = (TextView) convertView.findViewById(R.id.arrayadapter_text);
        ImageView itemImageView = (ImageView) convertView.findViewById(R.id.arrayadapter_icon);

        // and set them appropriately
        FilterUtilities.setFilterText(myListItem, itemTextView);
        // Both helpers always overwrite the text and image, so a recycled row never keeps the
        // previous filter's content.
        FilterUtilities.setFilterImage(myListItem, itemImageView);


        // Return the completed view to render on screen
        return convertView;
    }
}
