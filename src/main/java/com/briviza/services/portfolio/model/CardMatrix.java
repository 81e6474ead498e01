package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * The grid a collection's browse page is laid out on: getWidth() columns and as many rows as the
 * placed cards need. A card covers its template's width x height cells, a width of -1 meaning the
 * whole row. {@link com.briviza.services.portfolio.browseview.LayoutAlgorithm} places the cards;
 * they are shown in the order they were added. The matrix is stored serialized in its collection's
 * row, so a persisted collection keeps its card positions.
 */
public class CardMatrix implements Serializable {
    private static final long serialVersionUID = 1L;

    @Inject
    static SignalFactory _signalFactory;

    /**
     * A cell position in the matrix.
     */
    public static class MatrixIndex implements Serializable {
        private static final long serialVersionUID = 1L;

        public int row;
        public int column;

        public MatrixIndex(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /** Number of columns */
    private int _width;

    /** Cards in the order they were added, which is the adapter order */
    private List<Card> _cards = new ArrayList<Card>();

    /** One array per row; each cell holds the position of the card covering it, or -1 */
    private List<int[]> _cells = new ArrayList<int[]>();

    /** Where the layout algorithm starts looking for room; it moves this instance itself */
    private MatrixIndex _nextPagingIndex = new MatrixIndex(0, 0);

    /**
     * Guards the fields above. Callers may hold the matrix's own monitor for a whole layout pass,
     * which loads templates from the database; serialization takes only this lock, and no
     * database work is done while it is held.
     */
    private transient Object _lock = new Object();

    private transient SignalFactory.SignalImpl<Integer> _cardsAddedSignal;

    public CardMatrix(int width) {
        _width = width;
        _cardsAddedSignal = _signalFactory.createSignal();
    }

    public int getWidth() {
        return _width;
    }

    /**
     * @return the number of rows the placed cards cover.
     */
    public int getHeight() {
        synchronized (_lock) {
            return _cells.size();
        }
    }

    public int getCount() {
        synchronized (_lock) {
            return _cards.size();
        }
    }

    /**
     * @return the card at the given position, in the order the cards were added.
     */
    public Card get(int position) {
        synchronized (_lock) {
            return _cards.get(position);
        }
    }

    /**
     * Tests whether the card's template fits with its top left corner at the given cell, inside
     * the matrix width and over free cells only.
     */
    public boolean canFit(int row, int column, Card card) {
        final int width = getCardWidth(card);
        final int height = getCardHeight(card);
        if (row < 0 || column < 0 || column + width > _width) {
            return false;
        }

        synchronized (_lock) {
            // Rows past the current height are still empty.
            for (int r = row; r < row + height && r < _cells.size(); r++) {
                final int[] cells = _cells.get(r);
                for (int c = column; c < column + width; c++) {
                    if (cells[c] != -1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Places the card with its top left corner at the given cell: marks the cells it covers, sets
     * its location and appends it to the cards. Whether it fits is not checked here.
     */
    public void add(int row, int column, Card card) {
        final int width = getCardWidth(card);
        final int height = getCardHeight(card);

        synchronized (_lock) {
            final int position = _cards.size();
            while (_cells.size() < row + height) {
                final int[] cells = new int[_width];
                Arrays.fill(cells, -1);
                _cells.add(cells);
            }
            for (int r = row; r < row + height; r++) {
                final int[] cells = _cells.get(r);
                for (int c = column; c < column + width && c < _width; c++) {
                    cells[c] = position;
                }
            }
            card.setLocation(new MatrixIndex(row, column));
            _cards.add(card);
        }
    }

    /**
     * Removes every card and starts the layout again from the first cell.
     */
    public void clear() {
        synchronized (_lock) {
            _cards.clear();
            _cells.clear();
            _nextPagingIndex.row = 0;
            _nextPagingIndex.column = 0;
        }
    }

    /**
     * @return the matrix's own index, which the layout algorithm reads and moves.
     */
    public MatrixIndex getNextPagingIndex() {
        return _nextPagingIndex;
    }

    /**
     * Tells the listeners that a layout pass has added cards. The message is the position of the
     * last card, so the new cards are those from the previous count up to it.
     */
    public void notifyApplyDone() {
        _cardsAddedSignal.dispatch(getCount() - 1);
    }

    public Signal<Integer> getCardsAddedSignal() {
        return _cardsAddedSignal;
    }

    /** A template width of -1 spans the whole matrix; a card covers at least one cell. */
    private int getCardWidth(Card card) {
        final CardTemplate template = card.getTemplate();
        if (template == null) {
            return 1;
        }
        return template.getWidth() == -1 ? _width : Math.max(1, template.getWidth());
    }

    private int getCardHeight(Card card) {
        final CardTemplate template = card.getTemplate();
        return template == null ? 1 : Math.max(1, template.getHeight());
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        synchronized (_lock) {
            // To allow for version checking
            out.writeLong(serialVersionUID);
            out.writeInt(_width);
            out.writeInt(_nextPagingIndex.row);
            out.writeInt(_nextPagingIndex.column);
            out.writeInt(_cards.size());
            for (Card card : _cards) {
                out.writeObject(card);
            }
            out.writeInt(_cells.size());
            for (int[] cells : _cells) {
                for (int cell : cells) {
                    out.writeInt(cell);
                }
            }
        }
    }

    // Called when de-serialized
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The serial version is read and ignored
        in.readLong();
        _lock = new Object();
        _width = in.readInt();
        final int pagingRow = in.readInt();
        _nextPagingIndex = new MatrixIndex(pagingRow, in.readInt());

        final int count = in.readInt();
        _cards = new ArrayList<Card>(count);
        for (int i = 0; i < count; i++) {
            _cards.add((Card) in.readObject());
        }

        final int rows = in.readInt();
        _cells = new ArrayList<int[]>(rows);
        for (int r = 0; r < rows; r++) {
            final int[] cells = new int[_width];
            for (int c = 0; c < _width; c++) {
                cells[c] = in.readInt();
            }
            _cells.add(cells);
        }

        // The signal is not stored; listeners subscribe again to the loaded matrix.
        _cardsAddedSignal = _signalFactory.createSignal();
    }
}
