/*
 * Replaces the spinner's drop-down with a searchable dialog. performClick copies each item's text,
 * and filter narrows that copy as the user types, mapping each shown row back to its adapter
 * position. A tap on a row goes through setSelectionM. Any adapter given to setAdapter is wrapped
 * in HintAdapter, which draws the hint in place of the selected item while picked is false. The
 * only place picked is set is setSelectionM, which sets it to true; nothing sets it back to false.
 */
package com.dallatra.bemydatezambia.SearchableSpinner;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A Spinner that opens a dialog with a search field over its items instead of a drop-down. Until
 * the user picks an item (or setSelectionM selects one) it shows a hint and getSelectedItem()
 * returns null, so forms can tell that no choice was made.
 */
public class SearchableSpinner extends Spinner {

    /**
     * Used both as the dialog title and, through HintAdapter, as the hint text.
     */
    private String title;
    /**
     * Not cleared by setAdapter, so after a first pick a newly set adapter shows its selected item
     * at once.
     */
    private boolean picked;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The dialog's title, also shown as the hint until an item is picked. */
    public void setTitle(String title) {
        this.title = title;
        refresh();
    }

    /** Selects the item at position, as if picked; a position below 0 (not found) is ignored. */
    public void setSelectionM(int position) {
        if (position >= 0) {
            picked = true;
            // The selection is set before refresh, so the redraw shows the new item rather than
            // the hint.
            setSelection(position);
            refresh();
        }
    }

    /** Redraws the shown selection (the hint or the picked item). */
    private void refresh() {
        // Skipped when there is no adapter; any adapter set through setAdapter is a HintAdapter.
        if (getAdapter() instanceof HintAdapter) {
            ((HintAdapter) getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public Object getSelectedItem() {
        // A Spinner selects position 0 by default, so without this check an untouched form would
        // report its first item as chosen.
        return picked ? super.getSelectedItem() : null;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Null passes through, and an adapter that is already wrapped is not wrapped a second
        // time.
        super.setAdapter(adapter == null || adapter instanceof HintAdapter ? adapter : new HintAdapter(adapter));
    }

    @Override
    public boolean performClick() {
        SpinnerAdapter adapter = getAdapter();
        // With no adapter, no dialog opens and false tells the caller the click was not handled.
        if (adapter == null) {
            return false;
        }
        final List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns a null item into "null" and any other object into its toString;
            // the search and the dialog rows both use these strings.
            items.add(String.valueOf(adapter.getItem(i)));
        }
        final List<Integer> shownPositions = new ArrayList<>();
        final List<String> shown = new ArrayList<>();
        // listAdapter wraps the shown list object itself, so filter must clear and refill that
        // same list rather than replace it, or the dialog would keep the old rows.
        final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, shown);
        EditText search = new EditText(getContext());
        search.setHint("Search");
        search.setSingleLine();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(items, s.toString(), shown, shownPositions);
                listAdapter.notifyDataSetChanged();
            }
        });
        // An empty query keeps every item, because every string contains "".
        filter(items, "", shown, shownPositions);
        ListView list = new ListView(getContext());
        list.setAdapter(listAdapter);

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(search);
        content.addView(list);
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(content)
                .setNegativeButton("Close", null)
                .create();
        // position counts rows in the filtered list and shownPositions turns it into an adapter
        // position. For example, with items [Lusaka, Ndola, Kitwe] and the query "d", shown is
        // [Ndola] and positions is [1], so tapping row 0 selects position 1.
        list.setOnItemClickListener((parent, view, position, id) -> {
            setSelectionM(shownPositions.get(position));
            dialog.dismiss();
        });
        dialog.show();
        return true;
    }

    /** Keeps the items containing the query, ignoring case, with their positions in the adapter. */
    private static void filter(List<String> items, String query, List<String> shown, List<Integer> positions) {
        shown.clear();
        positions.clear();
        // Only the query is trimmed, not the items. Lowercasing with Locale.ROOT makes the match
        // independent of the device language.
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).toLowerCase(Locale.ROOT).contains(q)) {
                shown.add(items.get(i));
                positions.add(i);
            }
        }
    }

    /** The given adapter, except that the shown selection reads as the hint until a pick. */
    private class HintAdapter extends BaseAdapter {
        private final SpinnerAdapter items;

        HintAdapter(SpinnerAdapter items) {
            this.items = items;
            // Passes changes in the wrapped adapter on to the spinner, so its shown item and count
            // stay current.
            items.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return items.getCount();
        }

        @Override
        public Object getItem(int position) {
            return items.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return items.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = items.getView(position, convertView, parent);
            // Views that are not TextViews keep the item's own content. For the hint, the title is
            // used first, then the spinner's prompt, then "Select".
            if (!picked && view instanceof TextView) {
                ((TextView) view).setText(title != null ? title : getPrompt() != null ? getPrompt() : "Select");
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return items.getDropDownView(position, convertView, parent);
        }
    }
}
