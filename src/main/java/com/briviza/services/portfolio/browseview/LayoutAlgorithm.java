package com.briviza.services.portfolio.browseview;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Card;
import com.briviza.services.portfolio.model.CardMatrix;
import com.briviza.services.portfolio.model.CardTemplate;

import java.util.List;

/**
 * The <code>LayoutAlgorithm</code> class is a tool to be used to apply a list of cards
 * to an existing CardMatrix.
 */
public class LayoutAlgorithm
{
   // -----------------------------------------------------------------------------

   public static void apply(final CardMatrix cardMatrix, final List<Card> cards, final List<Card> islands)
   {
      // get the index from which to start adding cards
      CardMatrix.MatrixIndex startPoint = cardMatrix.getNextPagingIndex();

      // make sure all our islands have a location
      if (islands != null)
      {
         // Islands go in first at their fixed spots, so the flowing cards are then fitted around
         // them.
         for (Card card : islands)
         {
            if (card.getLocation() == null)
            {
               // Islands earlier in the list have already been added to the matrix when this
               // throws.
               throw new IllegalArgumentException("All island cards must have a preset location");
            }

            // add the islands to the matrix
            cardMatrix.add(card.getLocation().row, card.getLocation().column, card);
         }
      }

      // add the list of cards to the cardmatrix.
      if (cards != null && cards.size() > 0)
      {
         DpsLog.v(
            DpsLogCategory.BROWSE_VIEW,
            "Loading %d cards into the browse view matrix. Starting at index %d with element %s",
            cards.size(), cardMatrix.getCount(), cards.get(0).getContentElement().getId());

         // loop through our cards and try to fit them in the matrix
         for (Card card : cards)
         {
            CardTemplate cardTemplate = card.getTemplate();
            if (cardTemplate == null)
            {
               DpsLog.e(
                  DpsLogCategory.BROWSE_VIEW, "Missing card template for card %s in collection %s.",
                  card.getContentElement().getName(),
                  card.getCollectionElement().getCollection().getName());
               // Cards without a template are skipped and not placed.
               continue;
            }

            if (cardTemplate.isShell())
            {
               DpsLog.e(
                  DpsLogCategory.BROWSE_VIEW, "Attempting to apply layout algorithm using "
                     + "shell Template: " + cardTemplate.getName());
               continue;
            }

            // check if it will fit first.  if not, just continue
            int matrixWidth = cardMatrix.getWidth();
            // A template width of -1 means the card spans the full matrix width.
            int cardWidth = (cardTemplate.getWidth() == -1) ? matrixWidth : cardTemplate.getWidth();
            // A card wider than the matrix could never be placed, so it is skipped rather than
            // searched for.
            if (matrixWidth < cardWidth)
            {
               DpsLog.e(
                  DpsLogCategory.BROWSE_VIEW,
                  "The card with id %s does not fit in the "
                     + "layout (cardSize: %d, matrixSize: %d)",
                  card.getCollectionElement()
                     .getId(), cardWidth, matrixWidth);
               continue;
            }

            // try and place it in waypoint matrix
            int row = startPoint.row;
            int column = startPoint.column;

            // keep looping, increasing row and setting col to 0 until it fits.
            boolean cardPlaced = false;
            while (!cardPlaced)
            {
               // Only columns where the card still fits inside the matrix width are tried. With
               // width 4 and card width 2, columns 0 to 2 are tried.
               for (; column < cardMatrix.getWidth() && (cardMatrix.getWidth() - column >= cardWidth); column++)
               {
                  // if it can place area in this particular row and column, place it
                  if (cardMatrix.canFit(row, column, card))
                  {
                     cardMatrix.add(row, column, card);
                     cardPlaced = true;
                     break;
                  }
               }

               // column should always start at 0 when resetting.
               column = 0;
               ++row;
            }

            if (cardWidth == 1 && cardTemplate.getHeight() == 1)
            {
               // The row was advanced once after placement, so subtracting one gives the row where
               // this 1x1 card landed. Later searches start there instead of at the top.
               startPoint.row = row - 1;
               startPoint.column = column;
            }
         }

         // notify that we're done applying things.
         cardMatrix.notifyApplyDone();
      }
   }

}
