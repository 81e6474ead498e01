package com.briviza.services.portfolio.browseview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.browseview.view.BrowseView;
import com.briviza.services.portfolio.browseview.view.CardView;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.model.Card;
import com.briviza.services.portfolio.model.CardMatrix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The first browse page of the sample publication ("Top Stories": a two-row card, a full-width banner, a small card,
 * three elements a page) as the launcher shows it: every card at its cell of the card matrix, the page scrolling
 * within its content, and the next page coming in when the end is reached.
 */
public class BrowseViewLayoutManagerTest extends AppTest {

    private BrowseView showBrowsePage() {
        CollectionActivity activity = launch().get();
        waitForText(activity, "Welcome to the Portfolio");
        return activity.findViewById(R.id.browse_view);
    }

    /** Checks each attached card against its matrix cell and its template's span; returns how many there are. */
    private static int assertCardsAtTheirCells(BrowseView browseView) {
        CardMatrix matrix = ((CardAdapter) browseView.getAdapter()).getCardMatrix();
        int cellWidth = browseView.getCellWidth();
        int cellHeight = browseView.getCellHeight();
        int gutter = browseView.getGutterPx();
        int offset = browseView.computeVerticalScrollOffset();
        int cards = 0;
        for (int i = 0; i < browseView.getChildCount(); i++) {
            View child = browseView.getChildAt(i);
            if (!(child instanceof CardView)) {
                continue; // the spinner (the matrix's count can grow on the next page's thread before the adapter hears)
            }
            int position = browseView.getChildAdapterPosition(child);
            Card card = matrix.get(position);
            CardMatrix.MatrixIndex cell = card.getLocation();
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int columns = card.getTemplate().getWidth() == -1 ? matrix.getWidth() : card.getTemplate().getWidth();
            String name = card.getContentElement().getName();
            assertEquals(name, browseView.getLateralMarginPx() + browseView.getLateralErrorPx() + cell.column * (cellWidth + gutter) + lp.leftMargin,
                    child.getLeft());
            assertEquals(name, browseView.getTopMarginPx() + cell.row * (cellHeight + gutter) - offset + lp.topMargin, child.getTop());
            assertEquals(name, columns * cellWidth + (columns - 1) * gutter - lp.leftMargin - lp.rightMargin, child.getWidth());
            cards++;
        }
        return cards;
    }

    @Test
    public void placesCardsAtTheirCellsAndScrollsWithinTheContent() {
        BrowseView browseView = showBrowsePage();
        assertTrue(browseView.getCellWidth() > 0);
        assertTrue(assertCardsAtTheirCells(browseView) >= 3);

        int end = browseView.computeVerticalScrollRange() - browseView.computeVerticalScrollExtent();
        assertTrue("the page is taller than the screen", end > 0);
        browseView.scrollBy(0, 10000);
        assertEquals(end, browseView.computeVerticalScrollOffset());
        assertCardsAtTheirCells(browseView);

        browseView.scrollBy(0, -10000);
        assertEquals(0, browseView.computeVerticalScrollOffset());
        assertTrue(assertCardsAtTheirCells(browseView) >= 3);
    }

    @Test
    public void reachingTheEndPagesInTheNextCards() {
        final BrowseView browseView = showBrowsePage();
        final CardMatrix matrix = ((CardAdapter) browseView.getAdapter()).getCardMatrix();
        assertEquals(3, matrix.getCount());
        int firstPageRange = browseView.computeVerticalScrollRange();

        waitFor("the second page's cards", () -> {
            browseView.scrollBy(0, 10000);
            return matrix.getCount() == 6 && browseView.getAdapter().getItemCount() == 7;
        });
        idle(200);
        browseView.scrollBy(0, 10000);
        assertTrue(browseView.computeVerticalScrollRange() > firstPageRange);
        assertEquals(browseView.computeVerticalScrollRange() - browseView.computeVerticalScrollExtent(), browseView.computeVerticalScrollOffset());
        assertTrue(assertCardsAtTheirCells(browseView) > 0);
    }
}
