/*
 * A search-suggestion adapter that holds no data. getCount returns 0, so a list bound to it shows
 * no rows, and its filter returns empty results. getView still inflates the two-line suggestion
 * layout. It caches the title, URL and icon views in a SuggestionHolder kept as the view's tag, so
 * a recycled row skips the findViewById lookups.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import jp.calrarel.SecurityBrowserForCloud.R;

public  class SearchAdapter extends BaseAdapter implements Filterable {

	private Context mContext;

	/**
	 * The incognito flag is not stored. The context must be an Activity, because getView casts it
	 * to get a layout inflater.
	 */
	public SearchAdapter(Context ctx, boolean incognito) {
	    mContext = ctx;

	}

	public void refreshPreferences() {

	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}

	private class SuggestionHolder {
	    TextView mTitle;
	    TextView mUrl;
	    ImageView mImage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    SuggestionHolder holder;
	    View v;

	    if (convertView == null) {
			v = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.new_tab_two_line_autocomplete, parent, false);
			holder = new SuggestionHolder();

			// get the views
			holder.mTitle = (TextView) v.findViewById(R.id.title);
			holder.mUrl = (TextView) v.findViewById(R.id.url);
			holder.mImage = (ImageView) v.findViewById(R.id.suggestionIcon);

			// set the tag
			v.setTag(holder);
	    } else {
			v = convertView;
			// The holder comes from the tag set when this row was first inflated, so no view
			// lookups are repeated.
			holder = (SuggestionHolder) v.getTag();
	    }

	    // Every row gets the bookmark icon whatever its position. Title and URL keep the text from
	    // the layout.
	    holder.mImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_bookmark));

		return v;
	}

	/**
	 * Filter class; always yields empty results.
	 */
	public class SearchFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

	    	FilterResults results = new FilterResults();

			// A null constraint returns the fresh FilterResults, with count 0 and values null.
			if (constraint == null) {
				return results;
			}

			String query = constraint.toString().toLowerCase(Locale.getDefault());

	    	if (query == null) {
	    	}
	    	return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
	    }
	}

	@Override
	public Filter getFilter() {
		// Each call builds a new filter. It keeps no state, so separate instances behave the same.
		return new SearchFilter();
	}
}
