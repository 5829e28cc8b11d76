/*
 * Draws a square letter board from a BoardState the caller supplies. Each cell is getWidth() /
 * boardWidth pixels wide, and nothing but the background is drawn until both a state and a width
 * are set. Drawing goes in layers: background, chain cells, the pending and saved cells, grid
 * lines, then upper-cased letters. The same BoardState also serves as the view's saved instance
 * state and is written to a Parcel and read back. onRestoreInstanceState makes the restored copy
 * the current state.
 */
package com.imdev.balda.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import board.Cell;
import res.ColorIds;

/**
 * Square letter grid drawn from a BoardState: board[x][y], x across, y down.
 */
public class GameBoardView extends View {

    /** The board, the traced chain and the pending/saved cells; survives view recreation. */
    public static class BoardState extends AbsSavedState {
        /**
         * Parcelable requires this to rebuild saved states; it delegates to the parcel
         * constructor.
         */
        public static final Parcelable.Creator<BoardState> CREATOR =
                new Parcelable.Creator<BoardState>() {
                    @Override
                    public BoardState createFromParcel(Parcel source) {
                        return new BoardState(source);
                    }

                    @Override
                    public BoardState[] newArray(int size) {
                        return new BoardState[size];
                    }
                };
        private char[][] board;
        private List<Cell> chain;
        /**
         * -1 means no cell; onDraw skips a pair whose first value is -1.
         */
        private int pendingRow = -1, pendingCol = -1, savedRow = -1, savedCol = -1;

        public BoardState(Parcelable superState) {
            super(superState);
        }

        private BoardState(Parcel source) {
            // Fields are read in exactly the order writeToParcel writes them; changing one side
            // alone garbles the restore.
            super(source);
            // The column count comes first, then each column's chars, so columns of any length
            // round-trip.
            board = new char[source.readInt()][];
            for (int x = 0; x < board.length; x++) {
                board[x] = source.createCharArray();
            }
            int count = source.readInt();
            chain = new ArrayList<Cell>(count);
            for (int i = 0; i < count; i++) {
                chain.add(new Cell(source.readInt(), source.readInt()));
            }
            pendingRow = source.readInt();
            pendingCol = source.readInt();
            savedRow = source.readInt();
            savedCol = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // board and chain must be set by now, because their lengths are written without a null
            // check.
            dest.writeInt(board.length);
            for (char[] column : board) {
                dest.writeCharArray(column);
            }
            dest.writeInt(chain.size());
            for (Cell cell : chain) {
                // The Integer coordinates unbox here, so a cell holding a null coordinate cannot
                // be written.
                dest.writeInt(cell.first);
                dest.writeInt(cell.second);
            }
            dest.writeInt(pendingRow);
            dest.writeInt(pendingCol);
            dest.writeInt(savedRow);
            dest.writeInt(savedCol);
        }

        public char[][] getBoard() {
            return board;
        }

        public void setBoard(char[][] board) {
            this.board = board;
        }

        public List<Cell> getChain() {
            return chain;
        }

        public void setChain(List<Cell> chain) {
            this.chain = chain;
        }

        public int getPendingRow() {
            return pendingRow;
        }

        public void setPendingRow(int pendingRow) {
            this.pendingRow = pendingRow;
        }

        public int getPendingCol() {
            return pendingCol;
        }

        public void setPendingCol(int pendingCol) {
            this.pendingCol = pendingCol;
        }

        public int getSavedRow() {
            return savedRow;
        }

        public void setSavedRow(int savedRow) {
            this.savedRow = savedRow;
        }

        public int getSavedCol() {
            return savedCol;
        }

        public void setSavedCol(int savedCol) {
            this.savedCol = savedCol;
        }
    }

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cellPaint = new Paint();
    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int boardWidth;
    /**
     * setSavedState does not call invalidate, unlike setBoardWidth, so a new state shows only at
     * the next redraw.
     */
    private BoardState savedState;

    public GameBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setColor(color(ColorIds.boardGrid));
        gridPaint.setStrokeWidth(2);
        letterPaint.setColor(color(ColorIds.boardLetter));
        letterPaint.setTextAlign(Paint.Align.CENTER);
        letterPaint.setFakeBoldText(true);
    }

    private int color(int id) {
        return ContextCompat.getColor(getContext(), id);
    }

    private void fillCell(Canvas canvas, int x, int y, int colorId) {
        float w = getCellWidth();
        cellPaint.setColor(color(colorId));
        // With w = 40, cell (2, 3) fills 80 to 120 across and 120 to 160 down.
        canvas.drawRect(x * w, y * w, (x + 1) * w, (y + 1) * w, cellPaint);
    }

    public void setBoardWidth(int cells) {
        boardWidth = cells;
        invalidate();
    }

    public float getCellWidth() {
        // Float division: a 400-pixel view with 7 cells gives about 57.14 per cell; with
        // boardWidth 0 the result is infinite, which is why onDraw returns early.
        return (float) getWidth() / boardWidth;
    }

    public BoardState getSavedState() {
        return savedState;
    }

    public void setSavedState(BoardState state) {
        savedState = state;
    }

    // Square within the offered space, so a layout can place views beside a height-bound board.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The smaller offered size wins, so 1080 by 900 measures as 900 by 900.
        int side = Math.min(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A disabled board gets its own background colour, drawn even when there is nothing else
        // to draw.
        canvas.drawColor(color(isEnabled() ? ColorIds.boardBackground : ColorIds.boardDisabled));
        if (savedState == null || boardWidth == 0) {
            return;
        }

        // Fill order matters: chain first, then the pending and saved cells over it, then the grid
        // and letters over all fills.
        for (Cell cell : savedState.chain) {
            fillCell(canvas, cell.first, cell.second, ColorIds.boardChain);
        }
        // The new letter's cell, whether it still waits for a key or already holds one.
        if (savedState.pendingRow != -1) {
            // pendingRow is passed as the x index and pendingCol as y; the saved pair below is
            // passed the same way.
            fillCell(canvas, savedState.pendingRow, savedState.pendingCol, ColorIds.boardPending);
        }
        if (savedState.savedRow != -1) {
            fillCell(canvas, savedState.savedRow, savedState.savedCol, ColorIds.boardPending);
        }

        float w = getCellWidth();
        float side = w * boardWidth;
        // boardWidth + 1 lines each way, so both outer edges get a line.
        for (int i = 0; i <= boardWidth; i++) {
            canvas.drawLine(i * w, 0, i * w, side, gridPaint);
            canvas.drawLine(0, i * w, side, i * w, gridPaint);
        }

        letterPaint.setTextSize(w * 0.6f);
        // Centres the glyphs vertically, with ascent negative: w = 100, ascent -56 and descent 14
        // give (100 + 56 - 14) / 2 = 71.
        float baseline = (w - letterPaint.ascent() - letterPaint.descent()) / 2;
        for (int x = 0; x < boardWidth; x++) {
            for (int y = 0; y < boardWidth; y++) {
                // Needs a board of at least boardWidth by boardWidth; a space marks an empty cell
                // and draws nothing.
                char letter = savedState.board[x][y];
                if (letter != ' ') {
                    canvas.drawText(String.valueOf(Character.toUpperCase(letter)),
                            x * w + w / 2, y * w + baseline, letterPaint);
                }
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // With no board state, only what View itself saves is kept.
        if (savedState == null) {
            return superState;
        }
        // A copy under the view's own super state; the board and chain arrays are shared.
        BoardState state = new BoardState(superState);
        state.board = savedState.board;
        state.chain = savedState.chain;
        state.pendingRow = savedState.pendingRow;
        state.pendingCol = savedState.pendingCol;
        state.savedRow = savedState.savedRow;
        state.savedCol = savedState.savedCol;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any other Parcelable is a plain View state and goes to super unchanged.
        if (!(state instanceof BoardState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        // The restored board becomes the current state, replacing whatever setSavedState gave, and
        // only its inner super state goes to View.
        savedState = (BoardState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
    }
}
