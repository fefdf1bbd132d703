/*
 * Shows a fixed list of thirteen place categories, each an icon with a label, and starts a search
 * for the one tapped. onCreateView refills the categories field, hands that same list to
 * CategoryAdapter, and the click handler reads labels back from it by position. The label becomes
 * the "keyword" extra for SearchResultsActivity, with "search_state" set to 0.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvetor.mymap.R;
import com.jalvetor.mymap.ui.activity.SearchResultsActivity;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment  extends Fragment
{
    ListView listView;
    /**
     * The list is a field, so addCategories clears it before each onCreateView fills it again.
     */
    List<CategoryItem> categories=new ArrayList<>();

    private void addCategories()
    {
        // The order of the adds is the display order, and so the position the click handler looks
        // up.
        categories.clear();
        categories.add(new CategoryItem(R.drawable.ic_food,"Food"));

        categories.add(new CategoryItem(R.drawable.ic_gas,"Gas"));

        categories.add(new CategoryItem(R.drawable.ic_atm,"ATM"));

        categories.add(new CategoryItem(R.drawable.ic_bank,"Banks"));

        categories.add(new CategoryItem(R.drawable.ic_hospital,"Hospitals"));

        categories.add(new CategoryItem(R.drawable.ic_pharmacy,"Pharmacy"));

        categories.add(new CategoryItem(R.drawable.ic_repair,"Workshops"));

        categories.add(new CategoryItem(R.drawable.ic_vehicle,"Transport"));

        categories.add(new CategoryItem(R.drawable.ic_hotel,"Hotel"));

        categories.add(new CategoryItem(R.drawable.ic_sight,"Sights"));

        categories.add(new CategoryItem(R.drawable.ic_police,"Police"));


        categories.add(new CategoryItem(R.drawable.ic_entertainment,"Entertainment"));

        categories.add(new CategoryItem(R.drawable.ic_shop,"Shop"));


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_categories, container, false);
        listView=(ListView)view.findViewById(R.id.listView);
        addCategories();
        // The adapter is given the field itself rather than a copy, so positions in the click
        // handler match the rows shown.
        CategoryAdapter listAdapter = new CategoryAdapter(getContext(),categories);

        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent=new Intent(getContext(),  SearchResultsActivity.class);
                // The label text itself is the search keyword, so renaming a category changes what
                // is searched for.
                intent.putExtra("keyword",categories.get(position).getLabel());
                intent.putExtra("search_state",0);
                startActivity(intent);

            }
        });

        return view;
    }

    /**
     * Renders each CategoryItem as an item_search_category_list row with its label and icon.
     */
    public class CategoryAdapter extends ArrayAdapter<CategoryItem> {

        /**
         * Replaced by the constructor with the caller's list, so it is the same list the base
         * ArrayAdapter holds.
         */
        List<CategoryItem> items=new ArrayList<>();
        Context context;

        public CategoryAdapter(Context context,List<CategoryItem> categories )
        {
            super(context, R.layout.item_search_category_list, categories);
            this.context=context;
            this.items=categories;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A row is inflated only when there is no recycled view to reuse; a recycled row still
            // holds another item's text and icon, so both are set on every call.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_search_category_list, parent, false);
            }
            CategoryItem item=items.get(position);
            ((TextView)convertView.findViewById(R.id.item_label)).setText(item.getLabel());
            ((ImageView)convertView.findViewById(R.id.item_icon)).setImageResource(item.getIconRes());


            return convertView;
        }
    }
}
