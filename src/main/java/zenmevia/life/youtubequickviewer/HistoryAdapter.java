/*
 * Binds history entries to rows of the item layout in HistoryActivity's RecyclerView. For each
 * bound row it re-reads the entry from the database by its loadtime. Tapping a row reopens
 * MainActivity with the stored link. The delete button calls HistoryActivity.deleteItemToDB, which
 * removes the entry from the database and from the shared list this adapter holds, then notifies
 * the adapter.
 */
package zenmevia.life.youtubequickviewer;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    /**
     * The same instance as HistoryActivity's static list, so removals made there are what
     * notifyItemRemoved reports to this adapter.
     */
    private final ArrayList<HistoryItem> historyList;
    private final HistoryActivity historyActivityContext;

    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        TextView title, videoLength, link;
        ImageButton deleteImageButton;
        LinearLayout linearLayout;

        HistoryViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title_text);
            videoLength = view.findViewById(R.id.item_video_length_text);
            link = view.findViewById(R.id.item_link_text);
            deleteImageButton = view.findViewById(R.id.item_delete_item);
            linearLayout = view.findViewById(R.id.item_layout);
        }
    }


    public HistoryAdapter(ArrayList<HistoryItem> historyList, HistoryActivity historyActivityContext) {
        this.historyList = historyList;
        this.historyActivityContext = historyActivityContext;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item, parent, false);

        return new HistoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final HistoryViewHolder holder, int position) {
        // Only loadTime is taken from the list item. The text shown comes from the database row
        // with that loadtime and is blank if the row no longer exists.
        HistoryItem item = HistoryActivity.getItemFromDB(historyActivityContext, historyList.get(holder.getAdapterPosition()).loadTime);
        holder.title.setText(item.title);
        holder.videoLength.setText(item.length);
        holder.link.setText(item.link);

        holder.deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so it still points at the right item after
                // earlier rows were removed with notifyItemRemoved. A tap on a row already removed does nothing.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                HistoryItem item = HistoryActivity.getItemFromDB(historyActivityContext, historyList.get(holder.getAdapterPosition()).loadTime);
                HistoryActivity.deleteItemToDB(historyActivityContext, item.loadTime);
            }
        });

        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row that is no longer bound to a position ignores taps.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                HistoryItem item = HistoryActivity.getItemFromDB(historyActivityContext, historyList.get(holder.getAdapterPosition()).loadTime);

                Intent intent = new Intent(historyActivityContext, MainActivity.class);
                // CLEAR_TASK together with NEW_TASK starts MainActivity as the only activity in a
                // fresh task. The link travels as EXTRA_TEXT, and finish then closes this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_TEXT, item.link);
                historyActivityContext.startActivity(intent);
                historyActivityContext.finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows.
        return historyList != null ? historyList.size() : 0;
    }
}
