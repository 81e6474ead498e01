/*
 * Paints the status of one slot as a translucent tile with lines of white text, or as a snapshot
 * of the slot's view when bShowContent is set. The text comes from a PeekabooInfo: article
 * details, lifecycle, access and download state, with the background colour chosen from the
 * download state. setOperation subscribes a handler to an Operation's progress signal. The handler
 * updates the info's downloaded flag and duration, keeps a clamped percentage and invalidates to
 * redraw. onMeasure records the size and target rectangle that the snapshot path draws into.
 */
package com.briviza.services.portfolio.placeholder.peekaboo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.collectionview.controller.ArticleViewController;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.signal.Signal;

public class PeekabooView extends View implements HasOnGestureListener {

    private int _width;
    private int _height;

    private Dimension _maxDimension;

    /**
     * All colours use alpha 128 of 255, so each tile is half transparent over what lies beneath.
     */
    public static final int DEFAULT = Color.argb(128, 0, 0, 0);

    public static final int GREEN = Color.argb(128, 0, 255, 0);

    public static final int BLUE = Color.argb(128, 0, 0, 255);

    public static final int RED = Color.argb(128, 255, 0, 0);

    public static final int YELLOW = Color.argb(128, 255, 255, 0);

    /**
     * The operation this view is subscribed to; colour and DL_State come from _info.operation
     * instead.
     */
    private Operation<OperationProgress> _operation;
    /**
     * Percentage kept in the range 0 to 100 by the progress handler.
     */
    private int _downloadProgress;
    private Paint _whiteTextPaint;
    private String _header;
    /**
     * Covers the whole view; set in onMeasure and used as the destination of the snapshot.
     */
    private Rect _previewBitmapRect;

    private PeekabooInfo _info;
    private boolean bShowContent;
    
    public PeekabooView(Context context) {
        super(context);
        _whiteTextPaint = new Paint();
        _whiteTextPaint.setColor(Color.WHITE);
        _previewBitmapRect = new Rect();
        _header = "";
    }

    public void setMaxSize(Dimension maxDimension) {
        _maxDimension = maxDimension;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int yOffset = 0;
        Bitmap previewBitmap = null;

        int numOfTiles = 0;
        int index = 0;
        String valueStr;

        // Without info or a controller, only the default background and the header are drawn.
        if ( null == _info || null == _info.viewController)
        {
            canvas.drawColor(DEFAULT);
            // Text starts at x=10 and each line's baseline is 30px below the previous, the first
            // at y=30.
            canvas.drawText(_header, 10, yOffset += 30, _whiteTextPaint);
            return;
        }
        
        // Snapshot mode draws the controller's view instead of text; the null source rectangle
        // scales the whole bitmap into the view bounds.
        if (bShowContent)
        {
        	   previewBitmap = loadBitmapFromView(_info.viewController.getView(), _width, _height);
               canvas.drawBitmap(previewBitmap, null, _previewBitmapRect, null);
               return;
        }

        int color = getColor(_info);
        
        // Articles get up to ten lines, ending at baseline y=300 when the duration line is shown;
        // other controllers get header, DL_State and the optional duration.
        if (_info.viewController instanceof ArticleViewController)
        {
	        final ArticleViewController avController = (ArticleViewController)_info.viewController;
	        
	        // The content element is cast to Article, so an ArticleViewController must wrap
	        // article content.
	        final Article article = (Article)avController.getCollectionElement().getContentElement();
            index = avController.getCollectionElement().getIndex();
            boolean isLegacy = article.isLegacyFolioFormat();

            final String articleStorageId = article.getLocalStorageId();

            if (article.getTiles() != null)
                numOfTiles = article.getTiles().size();
            
            canvas.drawColor(color);
            canvas.drawText(_header, 10, yOffset += 30, _whiteTextPaint);
            
            valueStr = String.format("isLegacy: %s", (isLegacy ? "1" : "0"));
            canvas.drawText(valueStr, 10, yOffset += 30, _whiteTextPaint);
            
            // Shows only the first 8 characters of the storage id, or N/A when it is null.
            valueStr = "storageID: " + (articleStorageId != null ? articleStorageId.substring(0, 8) : "N/A");
            canvas.drawText(valueStr, 10, yOffset += 30, _whiteTextPaint);
            
            // Position within the collection, e.g. "index: 3 / 12".
            valueStr = "index: " + Integer.toString(index) + " / " + Integer.toString(_info.currentCollectionSize);
            canvas.drawText(valueStr, 10, yOffset += 30, _whiteTextPaint);
            
            valueStr = "numTiles: " + Integer.toString(numOfTiles);
            canvas.drawText(valueStr, 10, yOffset += 30, _whiteTextPaint);
            
            if (_info.state == null)
            	valueStr = "lifecycleState: N/A"; 
            else 
            	valueStr= "lifecycleState: " + _info.state.toString();
            canvas.drawText(valueStr, 10, yOffset += 30, _whiteTextPaint);
            
            valueStr = "accessState: " + article.getAccessState();
            canvas.drawText(valueStr, 10, yOffset += 30, _whiteTextPaint);
            
            // A green tile always shows 100, even if the last progress event reported less.
            valueStr = "DL_Progress: " + Integer.toString(((color == GREEN) ? 100 : _downloadProgress));
            canvas.drawText(valueStr, 10, yOffset += 30, _whiteTextPaint);
            
            // With no operation, only the downloaded flag decides between DOWNLOADED and UNKNOWN.
            if (_info.operation == null) {
            	valueStr = "DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN");
            }
            else {
            	valueStr = "DL_State: " + _info.operation.getState().toString();
            }
            canvas.drawText(valueStr, 10, yOffset += 30, _whiteTextPaint);
            
            // The duration line appears only for green tiles; a duration of 0, including downloads
            // under a second that truncate to 0, shows N/A.
            if (color == GREEN)
            {
	            if (_info.downloadDuration == 0) {
	            	valueStr = "DL_Dur: N/A";
	            }
	            else {
	            	valueStr = "DL_Dur: " + Long.toString(_info.downloadDuration);
	            }
	            canvas.drawText(valueStr, 10, yOffset += 30, _whiteTextPaint);
            }
        }
        else
        {
        	canvas.drawColor(color);
            canvas.drawText(_header, 10, yOffset += 30, _whiteTextPaint);
            
            if (_info.operation == null) {
            	valueStr = "DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN");
            }
            else {
            	valueStr = "DL_State: " + _info.operation.getState().toString();
            }
            canvas.drawText(valueStr, 10, yOffset += 30, _whiteTextPaint);
            
            if (color == GREEN)
            {
	            if (_info.downloadDuration == 0)
	            {
	            	valueStr = "DL_Dur: N/A";
	            }
	            else
	            {
	            	valueStr = "DL_Dur: " + Long.toString(_info.downloadDuration.longValue());
	            }
	            canvas.drawText(valueStr, 10, yOffset += 30, _whiteTextPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base class records the measured size; the spec sizes are then stored whatever their
        // mode.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        _width = MeasureSpec.getSize(widthMeasureSpec);
        _height = MeasureSpec.getSize(heightMeasureSpec);
        _previewBitmapRect.set(0, 0, _width, _height);
    }

    private Bitmap loadBitmapFromView(View v, int width, int height) {
        // The bitmap is sized from _maxDimension, so setMaxSize must be called first; RGB_565 uses
        // 2 bytes per pixel with no alpha, and v.draw renders the view into it.
        Bitmap b = Bitmap.createBitmap(_maxDimension.width, _maxDimension.height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    private Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            // A null operation, as passed by setOperation(null), leaves the info and progress
            // unchanged.
            if (operation == null)
            {
                return;
            }
        	if (_info != null)
        	{
	        	if (operation.getState() == OperationState.COMPLETED) {
	        		_info.downloaded = true;
	                // Seconds, truncated: a start at 10,000ms and completion at 12,750ms gives
	                // 2.75, stored as 2.
	                _info.downloadDuration = (long) ((System.currentTimeMillis() - _info.downloadStartTime) / 1000.0);
	        	} else if (operation.getState() == OperationState.ACTIVE) {
	        		_info.downloaded = false;
	        	} else if (operation.getState() == OperationState.PAUSED) {
	        		_info.downloaded = false;
	        	} else if (operation.getState() == OperationState.CANCELLED) {
	        		_info.downloaded = false;
	        	}
        	}
            // The percent value is treated as a fraction: 0.456 rounds to 46, and a missing
            // progress counts as 0.
            int progress = operation.getProgress() == null ? 0 : (int) Math.round(operation.getProgress().getProgressPercent() * 100);

            // Redraws only when the value changes; values above 100 are clamped, e.g. 1.02 gives
            // 102 and is stored as 100.
            if (progress != _downloadProgress)
            {
                if (progress > 100)
                {
                    _downloadProgress = 100;
                }
                else
                {
                    _downloadProgress = progress;
                }
                invalidate();
            }
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        // Returns null, so this view supplies no gesture listener.
        return null;
    }

    public void setOperation(Operation<OperationProgress> operation) {
        // Re-setting the same operation does nothing, so the handler is never added twice.
        if (_operation != operation) {
            if (_operation != null) {
                // Detaches from the previous operation so its progress no longer reaches this
                // view.
                _operation.getProgressSignal().remove(_progressChangeHandler);
            }
            _operation = operation;
            if (_operation != null) {
                _operation.getProgressSignal().add(_progressChangeHandler);
            }
            // Dispatching at once syncs the state with the new operation without waiting for its
            // next signal.
            _progressChangeHandler.onDispatch(_operation);
        }
    }

    /**
     * Returns the representation color of this info slot based on the
     * downloaded flag and the download operation state
     *
     * @param info the information slot
     * @return color
     */
    private int getColor(PeekabooInfo info)
    {
        int color = DEFAULT;
        if (info.downloaded)
        {
            color = GREEN;
        }

        // A downloaded slot stays green; otherwise the operation decides: INITIALIZED or ACTIVE
        // gives blue, PAUSED yellow, COMPLETED green, FAILED or CANCELLED red. Other states, or no
        // operation, keep DEFAULT.
        if (!info.downloaded)
        {
            if(info.operation != null ) {
                switch (info.operation.getState()) {
                    case INITIALIZED:
                    case ACTIVE:
                    	color = BLUE;
                    	break;
                    case PAUSED:
                    	color = YELLOW;
                    	break;
                    case COMPLETED:
                    	color = GREEN;
                    	break;
                    case FAILED:
                    case CANCELLED:
                    	color = RED;
                    	break;
                }
            }
        }

        return color;

    }
}
