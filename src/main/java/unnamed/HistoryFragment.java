/*
 * Lists past search keywords from a HistoryDb and lets the user rerun one, delete one, or clear
 * all of them. onCreate opens the store, onCreateView binds the views and the clear-all controls,
 * and onViewCreated shows the progress state, loads the history and wires the item clicks. Every
 * change goes through loadHistory, which rereads the store, replaces the shared history list,
 * rebuilds the adapter and picks the visible state. The list sits in a ScrollView, so
 * adjustListHeight sizes it to fit all rows.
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
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvetor.mymap.R;
import com.jalvetor.mymap.ui.activity.SearchResultsActivity;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment {

    ScrollView scrollView;
    RelativeLayout noHistoryLayout;
    ProgressBar progressBar;
    ListView historyList;

    TextView itemLabel;
    ImageView itemIcon;

    /**
     * Created in onCreate, which runs before onViewCreated first reads from it.
     */
    HistoryDb historyStore;

    /**
     * Shared by the adapter and both click listeners, which index it by list position; loadHistory
     * replaces it on each reload.
     */
    List<History> history = new ArrayList<>();

    /**
     * Shared by the label and the icon, so either one opens the same confirmation.
     */
    private View.OnClickListener clearHistoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmClearHistory();
        }
    };

    /**
     * Asks user to confirm history deletion
     */
    private void confirmClearHistory() {
        final CustomDialog dialog = new CustomDialog(getActivity());
        dialog.setTitle("Clear Search History?")
                .setMessage("Your search history can help you search for places more faster in the future. " +
                        "Are you sure you want to delete these?")
                .setPositiveButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting and then reloading switches the screen to the empty state.
                        historyStore.deleteAll();
                        loadHistory();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("CANCEL", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * loads history from database
     */
    private void loadHistory() {
        try {
            // Any failure while reading or showing the rows falls back to the empty layout, the
            // same as an empty result.
            history = historyStore.getAll();
            if (history.isEmpty()) {
                showState(2);
            } else {
                // A new adapter is built for each load rather than updating the old one.
                HistoryAdapter historyAdapter = new HistoryAdapter(getActivity(), history);
                historyList.setAdapter(historyAdapter);
                // The height is fixed after the adapter is set, since it measures that adapter's
                // rows.
                adjustListHeight();
                showState(3);
            }
        } catch (Exception e) {
            showState(2);
        }
    }

    /**
     * 0 shows the progress bar, 1 and 2 the empty layout, 3 the history list
     */
    private void showState(int state) {
        switch (state) {
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                noHistoryLayout.setVisibility(View.GONE);
                break;
            case 1:
            case 2:
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                noHistoryLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                noHistoryLayout.setVisibility(View.GONE);
                break;
            // Any other value hides all three views.
            default:
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                noHistoryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sums the padding and each row's measured height, then adds one divider between each pair of
     * rows. For example, three 48-pixel rows with no padding and a 1-pixel divider give 144 + 2 =
     * 146. Does nothing when the list has no adapter.
     */
    public void adjustListHeight() {
        ListAdapter listAdapter = historyList.getAdapter();
        if (listAdapter != null) {
            int totalHeight = historyList.getPaddingTop() + historyList.getPaddingBottom();
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // listAdapter.getCount() returns data size
                View listItem = listAdapter.getView(i, null, historyList);
                // Rows that are view groups get LinearLayout wrap-content params, so measuring has
                // layout params to read.
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                listItem.measure(0, 0); // Compute height explicitly
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = historyList.getLayoutParams();
            params.height = totalHeight + (historyList.getDividerHeight() *
                    (listAdapter.getCount() - 1));
            historyList.setLayoutParams(params);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history, container, false);
        scrollView = (ScrollView) v.findViewById(R.id.scrollView);
        historyList = (ListView) v.findViewById(R.id.listView);
        noHistoryLayout = (RelativeLayout) v.findViewById(R.id.no_history_layout);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        // These two views come from the fragment layout and serve as the clear-all controls.
        itemLabel = (TextView) v.findViewById(R.id.item_label);
        itemIcon = (ImageView) v.findViewById(R.id.item_icon);

        // clear history by clicking item_label or the delete button
        itemLabel.setOnClickListener(clearHistoryClickListener);
        itemIcon.setOnClickListener(clearHistoryClickListener);
        itemIcon.setImageResource(R.drawable.ic_action_cancel);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The progress state shows only until loadHistory, which runs synchronously right after
        // and picks the final state.
        showState(0);
        loadHistory();

        historyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The entry is captured now, so OK deletes this entry even though loadHistory may
                // have replaced the list in the meantime.
                final History delete = history.get(i);
                final CustomDialog dialog = new CustomDialog(getActivity());
                dialog.setTitle("Delete history")
                        .setMessage("Clear search history for " + delete.getKeyword())
                        .setPositiveButton("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                historyStore.delete(delete);
                                loadHistory();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("CANCEL", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
                // Returning true consumes the long press, so no normal click follows.
                return true;
            }
        });

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // search again for the selected keyword
                Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
                intent.putExtra("keyword", history.get(i).getKeyword());
                intent.putExtra("search_state", 2);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        historyStore = new HistoryDb(getActivity());
    }

    /* CUSTOM ADAPTER TO LOAD DATA INTO LISTVIEW */
    class HistoryAdapter extends ArrayAdapter<History> {
        Context context;

        public HistoryAdapter(Context context, List<History> items) {
            super(context, R.layout.item_history_list, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; a new one is inflated only when none is given.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_history_list, parent, false);
            }
            // Reads from the fragment's history list, which is the same list loadHistory passed to
            // the constructor.
            History search = history.get(position);
            // update UI elements
            TextView label = (TextView) convertView.findViewById(R.id.item_label);
            label.setText(search.getKeyword());

            return convertView;
        }
    }
}
