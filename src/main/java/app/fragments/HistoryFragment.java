/*
 * Move-history screen that lists the saved moves in rows of two and opens a detail dialog for any
 * word tapped. onActivityCreated reads the start word and move list from the stores, builds the
 * row pairs and builds the letter grid with BoardUpdater. Each row label is formatted from a
 * move's coordinates against that grid. A tap disables the tapped view and opens one reused
 * WordDetailDialog carrying the word under "w", and onShow re-enables the view. refreshPairs runs
 * after a move is added to the same list: it rebuilds the grid and extends the last row.
 */
package app.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.BaseAdapter;
import data.store.GameRecordStore;
import data.store.MovesStore;
import dialogs.WordDetailDialog;
import engine.BoardUpdater;
import engine.WordFormatter;
import game.model.Puzzle;
import res.LayoutIds;
import res.ViewIds;
import ui.LayoutListener;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment
        implements View.OnClickListener, DialogInterface.OnShowListener {

    private Activity activity;
    private PairAdapter pairAdapter;
    private TextView titleView;
    private WordDetailDialog dialog;
    private RecyclerView recyclerView;
    /**
     * Kept as the list returned by MovesStore; refreshPairs reads its last element as the newest
     * move.
     */
    private List wordList;
    /**
     * Row data for the adapter: each entry is a Pair of moves, with second null for a half-filled
     * last row.
     */
    private List pairs;
    /**
     * Rebuilt from the start word and all moves; every row label is read from it.
     */
    private char[][] wordGrid;
    private String startWord;

    private void setUnderlinedText(TextView view, String text) {
        view.setText(text);
        // The click listener makes the word open its detail dialog, and the underline marks it as
        // tappable.
        view.setOnClickListener(this);
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        // Requires a saved record; its start word becomes the tappable title.
        startWord = GameRecordStore.getInstance(activity).getRecord().getStartWord();
        setUnderlinedText(titleView, startWord);

        wordList = MovesStore.getInstance(activity).getMoves();
        int count = wordList.size();

        // Group the moves two per row.
        pairs = new ArrayList();
        // For example, five moves give the rows (0,1), (2,3) and (4,null); no moves give no rows.
        for (int i = 0; i < count; i += 2) {
            Puzzle second = null;
            Puzzle first = (Puzzle) wordList.get(i);
            if (i + 1 < count) {
                second = (Puzzle) wordList.get(i + 1);
            }
            pairs.add(new Pair(first, second));
        }

        pairAdapter = new PairAdapter(pairs);
        recyclerView.setAdapter(pairAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // The grid is built after the adapter is set, but rows are bound only on a later layout
        // pass, by which time it exists.
        wordGrid = new BoardUpdater().buildBoard(startWord, wordList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_history, container, false);

        titleView = (TextView) view.findViewById(ViewIds.title_view);
        recyclerView = (RecyclerView) view.findViewById(ViewIds.pairs_list);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Disabled so a second tap cannot open the dialog again before it shows; onShow re-enables
        // it.
        v.setEnabled(false);
        String word = (String) ((TextView) v).getText();

        if (dialog == null) {
            // Created once and reused. The target lets the dialog reach this fragment's onShow.
            dialog = new WordDetailDialog();
            dialog.setTargetFragment(this, 0);
        }

        Bundle args = new Bundle();
        args.putString("w", word);
        // New arguments are set on each tap to carry the tapped word.
        dialog.setArguments(args);
        dialog.show(getParentFragmentManager(), null);
    }

    // Re-enables the word view that was disabled when the dialog was opened.
    @Override
    public void onShow(DialogInterface dialog) {
        // Only one view is disabled at a time. If the title is still enabled, the disabled view
        // must be a word in the list.
        if (!titleView.isEnabled()) {
            titleView.setEnabled(true);

        } else {
            LinearLayoutManager layoutManager =
                    (LinearLayoutManager) recyclerView.getLayoutManager();
            int start = layoutManager.findFirstVisibleItemPosition();
            int end = layoutManager.findLastVisibleItemPosition();

            // Only rows currently on screen are searched, and the first disabled word view found
            // is re-enabled.
            for (int i = start; i <= end; i++) {

                PairViewHolder holder =
                        (PairViewHolder) recyclerView.findViewHolderForAdapterPosition(i);

                if (!holder.leftWordView.isEnabled()) {
                    holder.leftWordView.setEnabled(true);
                    break;
                } else if (!holder.rightWordView.isEnabled()) {
                    holder.rightWordView.setEnabled(true);
                    break;
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.getViewTreeObserver()
                .addOnGlobalLayoutListener(new LayoutListener(this));
    }

    public void refreshPairs() {
        // The grid is rebuilt first so the new label is formatted against the updated board.
        wordGrid = new BoardUpdater().buildBoard(startWord, wordList);

        int rowCount = pairs.size();
        // Expects the new move already at the end of wordList; an empty list throws here.
        Puzzle lastWord = (Puzzle) wordList.get(wordList.size() - 1);
        Pair pair;

        // The new move goes into a first row when there are none, fills the right half of a
        // half-filled last row, or starts a new row. For example, with rows (0,1) and (2,null),
        // move 3 fills (2,3).
        if (pairs.isEmpty()) {
            pairAdapter.addItem(new Pair(lastWord, null), rowCount);

        } else if ((pair = (Pair) pairs.get(rowCount - 1)).second == null) {
            int position = rowCount - 1;
            pairs.set(position, new Pair(pair.first, lastWord));
            // The row is changed in place, so notifyItemChanged is needed for it to redraw.
            pairAdapter.notifyItemChanged(position);

        } else {
            pairAdapter.addItem(new Pair(lastWord, null), rowCount);
        }
    }

    private class PairAdapter
            extends BaseAdapter {

        PairAdapter(List objects) {
            super(objects);
        }

        private WordFormatter wordFormatter =
                new WordFormatter();

        /**
         * Non-empty labels become underlined, tappable words with their letter count beside them.
         */
        private void bindCell(TextView wordView, TextView lengthView, String word) {
            // An empty formatted label shows "---" with no length, not underlined and not clickable.
            if (word.isEmpty()) {
                wordView.setText("---");
                wordView.setOnClickListener(null);
                wordView.setPaintFlags(wordView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                lengthView.setText("");
                return;
            }
            setUnderlinedText(wordView, word);
            lengthView.setText(word.length() + "");
        }

        public void bindPair(PairViewHolder holder, int position) {
            Pair pair =
                    (Pair) getItem(position);
            String label;
            Puzzle word;

            // The left move is never null for rows built in this class; the check still skips
            // binding when it is.
            if ((word = (Puzzle) pair.first) != null) {
                label = wordFormatter.formatMove(word.getXs(), word.getYs(), wordGrid);
                bindCell(holder.leftWordView, holder.leftLengthView, label);
            }

            if ((word = (Puzzle) pair.second) != null) {
                label = wordFormatter.formatMove(word.getXs(), word.getYs(), wordGrid);
                bindCell(holder.rightWordView, holder.rightLengthView, label);
            } else {
                // Rows are recycled, so an empty right half must clear text and listener left over
                // from an earlier binding.
                holder.rightWordView.setText("");
                holder.rightWordView.setOnClickListener(null);
                holder.rightLengthView.setText("");
            }
        }

        @Override
        public PairViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(LayoutIds.item_word_pair, parent, false);
            return new PairViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPair((PairViewHolder) holder, position);
        }
    }

    private static class PairViewHolder
            extends RecyclerView.ViewHolder {

        private TextView leftWordView, rightWordView,
                leftLengthView, rightLengthView;

        PairViewHolder(View itemView) {
            super(itemView);

            leftLengthView = (TextView) itemView.findViewById(ViewIds.left_length_view);
            leftWordView = (TextView) itemView.findViewById(ViewIds.left_word_view);
            rightLengthView = (TextView) itemView.findViewById(ViewIds.right_length_view);
            rightWordView = (TextView) itemView.findViewById(ViewIds.right_word_view);
        }
    }
}
