/*
 * Shows an array of DateCards in a RecyclerView and builds every row in code, with no layout file.
 * onCreateViewHolder makes a vertical, horizontally centred LinearLayout. The CardHolder
 * constructor adds an ImageView and a TextView to it. onBindViewHolder then fills those two views
 * from the card at the same index.
 */
package cards;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Shows each DateCard as its picture with its name below. */
public class DateCardAdapter extends RecyclerView.Adapter<DateCardAdapter.CardHolder> {

    /**
     * Held as given, not copied. A replaced element shows only after the adapter is notified.
     */
    private final DateCard[] cards;

    public DateCardAdapter(DateCard[] cards) {
        this.cards = cards;
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout card = new LinearLayout(parent.getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        // RecyclerView.LayoutParams because the parent is the RecyclerView; full width lets the
        // centre gravity centre the picture and name across the row.
        card.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CardHolder(card);
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        holder.image.setImageResource(cards[position].getDrawableRes());
        holder.name.setText(cards[position].getName());
    }

    @Override
    public int getItemCount() {
        return cards.length;
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        /**
         * Views are added in this order, so the picture sits above the name.
         */
        CardHolder(LinearLayout card) {
            super(card);
            image = new ImageView(card.getContext());
            name = new TextView(card.getContext());
            card.addView(image);
            card.addView(name);
        }
    }
}
