/*
 * A RecyclerView card that shows a thumbnail and up to three text fields, sized and placed
 * entirely from a DistilledCardTemplate. setDistilledTemplate binds the child views and setCard
 * fills the texts. onMeasure either waits for the template to finish distilling, re-requesting
 * layout when it does, or applies the template's styling and exact sizes and then starts the
 * thumbnail load. loadImage builds the delivery URLs on the background executor and hands them to
 * Glide on the UI thread. Every end of a load, and detaching from the window, goes through
 * onThumbnailDone, which releases the download-manager registration and requests or cancels a
 * prefetch of the card. Taps arrive through the exposed gesture listener, draw a themed foreground
 * selector, and route to navigation or to banner links.
 */
package com.briviza.services.portfolio.browseview.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.ArticleEvents;
import com.briviza.services.portfolio.analytics.BannerEvents;
import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.browseview.utils.ReplacementTokenParser;
import com.briviza.services.portfolio.collectionview.controller.LoadAt;
import com.briviza.services.portfolio.collectionview.controller.NavigationController;
import com.briviza.services.portfolio.collectionview.gesture.HasOnGestureListener;
import com.briviza.services.portfolio.collectionview.gesture.OnGestureListener;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.glide.DpsGlideUrl;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Banner;
import com.briviza.services.portfolio.model.Card;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.CollectionScrollPosition;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.DistilledCardTemplate;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.vo.CardTemplateDescriptor;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationManager;
import com.briviza.services.portfolio.operation.OperationTaskType;
import com.briviza.services.portfolio.operation.download.ApplicationDownloadManager;
import com.briviza.services.portfolio.operation.prefetch.PrefetchOperationCreator;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.FontUtils;
import com.briviza.services.portfolio.utils.PerformanceLogger;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.UriUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * here is the drawing for a basic image card (default template)
 * <p>
 * 
 * 
 * |----------------------------------------------|
 * | |--------------------------------------------|
 * | |                                 field 1    |
 * | |                                 field 2    |
 * | |    data  thumbnail              field 3    |
 * | |--------------------------------------------|
 * |----------------------------------------------|
 * 
 * the distilled template will contain specific values for each component to allow perfect rendering of the card based on template defined in 
 * backend 
 * 
 * Distilled template can be found here @DistilledCardTemplate
 */
public class ImageCardView extends CardView implements HasOnGestureListener {

    private ImageView _thumbnail;

    private View _thumbnailBackground;

    private TextView _field1;

    private TextView _field2;

    private TextView _field3;

    /**
     * Flipped from false to true by compareAndSet in loadImage, so the many measure passes of one
     * card start at most one thumbnail request; setCard resets it for the next card.
     */
    private AtomicBoolean _thumbnailImageLoaded = new AtomicBoolean(false);

    /**
     * These injected fields stay null until the application graph injects them in the constructor.
     * Nothing in this class may use them earlier.
     */
    @Inject
    SettingsService _settingsService;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    ArticleEvents _articleEvents;

    @Inject
    BannerEvents _bannerEvents;

    @Inject
    FontUtils _fontUtils;

    @Inject
    OperationManager _operationManager;

    @Inject
    ApplicationDownloadManager _downloadManager;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    OperationFactory _operationFactory;

    /**
     * Registered on distillationComplete while the template is not yet initialized. Posting
     * requestLayout runs it on the UI thread and causes a new onMeasure that sees the finished
     * template.
     */
    private Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    };

    private LinearLayout _metadataGroup;

    /**
     * Overlay used for transitions. It is measured and laid out over the whole card whether or not
     * the template is ready.
     */
    private View _transitionView;

    public ImageCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection must come right after super so that click handling and later setCard calls
        // find their services set.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // add onclick listener
        this.setOnClickListener(_cardViewOnClickListener);

        // load the foreground selector drawable
        int[] attrArray = { android.R.attr.selectableItemBackground };
        // Reads the theme's selectableItemBackground as the foreground selector; recycling the
        // TypedArray releases it back to the framework.
        TypedArray typedArray = context.obtainStyledAttributes(attrArray);
        _foregroundDrawable = typedArray.getDrawable(0);
        typedArray.recycle();

        // The callback lets the drawable's animations invalidate this view. It works together with
        // verifyDrawable below.
        _foregroundDrawable.setCallback(this);

        // Touches are not consumed in onTouchEvent; press and click feedback come from this
        // listener, which getOnGestureListener hands out.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                if (isClickable()) {
                    setPressed(true);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                boolean result = true;
                // Clearing clickable blocks a second tap until the click path calls
                // setClickable(true) again. The pressed state is shown for the platform's
                // pressed-state duration, and an unclickable card still reports the tap as handled
                // (true).
                if (isClickable() == true) {
                    setClickable(false);
                    setPressed(true);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());
                    result = performClick();
                }
                return result;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press only shows pressed feedback and fires performLongClick when the
                // card is clickable.
                if (isClickable()) {
                    setPressed(true);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());

                    performLongClick();
                }
            }

            @Override
            public boolean onUp(MotionEvent ev) {
                if (isFocusable() && isFocusableInTouchMode() && !isFocused()) {
                    requestFocus();
                }
                return true;
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDelta) {
                // Any scroll cancels the pressed highlight before scrolling is considered.
                setPressed(false);
                return null;
            }

        };
    }

    @Override
    public void setDistilledTemplate(DistilledCardTemplate distilledTemplate) {
        // Passing the same template instance again is a no-op. The view lookups below must happen
        // before the first measure, since onMeasure and onLayout dereference these fields and the
        // template.
        if (distilledTemplate == this._distilledTemplate) {
            return;
        }

        this._distilledTemplate = distilledTemplate;
        // initialize views
        this._thumbnail = (ImageView) findViewById(R.id.card_thumbnail);
        this._thumbnailBackground = findViewById(R.id.card_thumbnail_background);
        this._metadataGroup = (LinearLayout) findViewById(R.id.card_metadata_group);
        this._field1 = (TextView) findViewById(R.id.card_textfield_1);
        this._field2 = (TextView) findViewById(R.id.card_textfield_2);
        this._field3 = (TextView) findViewById(R.id.card_textfield_3);
        this._transitionView = findViewById(R.id.card_transition_screen);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // A random name gives each card's transition overlay a unique shared-element name on
            // API 21 and later.
            this._transitionView.setTransitionName(UUID.randomUUID().toString());
        }

        // update template properties
        updateTemplateProperties();
    }

    /**
     * Applies the distilled template properties to this card and its child views. Does nothing until the template
     * is initialized.
     */
    private void updateTemplateProperties() {

        // Before distillation the template values are not usable, so nothing is applied; onMeasure
        // comes back here once the template is ready.
        if (!this._distilledTemplate.initialized) {
            return;
        }

        // First update the layout of this element
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) getLayoutParams();
        // The cast requires the card to sit directly in a RecyclerView. Template margins replace
        // any margins set in the layout.
        lp.setMargins(this._distilledTemplate.marginLeft, this._distilledTemplate.marginTop, this._distilledTemplate.marginRight,
                this._distilledTemplate.marginBottom);
        setLayoutParams(lp);

        setBackgroundColor(this._distilledTemplate.backgroundColor);

        // configure the image
        this._thumbnail.setColorFilter(this._distilledTemplate.image.overlayColor, PorterDuff.Mode.SRC_OVER);

        // The overlay colour above is drawn SRC_OVER on the image. This background view sits
        // behind the image and shows through while the image is transparent, for example right
        // after setCard clears it.
        this._thumbnailBackground.setBackgroundColor(this._distilledTemplate.image.backgroundColor);

        // first field
        DistilledCardTemplate.DistilledTextField field = this._distilledTemplate.metadataGroup.field1;
        // A field is shown only when the template defines it and setCard gave it non-empty text;
        // otherwise it is GONE and takes no space. For example, a null field2 in the template
        // hides field 2 even if it has text.
        if (field != null && this._field1.getText().length() != 0) {
            // show it
            this._field1.setVisibility(View.VISIBLE);

            // config layout
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);

            // Width is fixed by the template rather than wrapping the text, even though the layout
            // params say WRAP_CONTENT.
            this._field1.setWidth(field.width);
            this._field1.setBackgroundColor(field.backgroundColor);
            this._field1.setTextColor(field.fontColor);
            // TextView.setTextSize(float) treats the value as scaled pixels.
            this._field1.setTextSize(field.fontSize);
            // Adds the template's extra pixels to each line, with a multiplier of 1 so the font's
            // own spacing is kept.
            this._field1.setLineSpacing(field.addedLineHeight, 1);

            this._field1.setTypeface(this._fontUtils.getFontFace(field.fontFace));

           
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this._field1.setLetterSpacing(field.letterSpacing);
            }

            // align
            switch (field.align) {
            // Only CENTER and RIGHT map to their own gravity; every other alignment value becomes
            // LEFT.
            case CENTER:
                this._field1.setGravity(Gravity.CENTER_HORIZONTAL);
                break;

            case RIGHT:
                this._field1.setGravity(Gravity.RIGHT);
                break;

            default:
                this._field1.setGravity(Gravity.LEFT);
                break;
            }

            this._field1.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
            // Fresh params on each pass mean template margins never accumulate.
            this._field1.setLayoutParams(llp);
        } else {
            this._field1.setVisibility(View.GONE);
        }

        // Second field
        field = this._distilledTemplate.metadataGroup.field2;
        // Field 2 follows the same show, hide and style rules as field 1.
        if (field != null && this._field2.getText().length() != 0) {
            // show it
            this._field2.setVisibility(View.VISIBLE);

            // config layout
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);

            this._field2.setWidth(field.width);
            this._field2.setBackgroundColor(field.backgroundColor);
            this._field2.setTextColor(field.fontColor);
            this._field2.setTextSize(field.fontSize);
            this._field2.setLineSpacing(field.addedLineHeight, 1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this._field2.setLetterSpacing(field.letterSpacing);
            }

            switch (field.align) {
            case CENTER:
                this._field2.setGravity(Gravity.CENTER_HORIZONTAL);
                break;

            case RIGHT:
                this._field2.setGravity(Gravity.RIGHT);
                break;

            default:
                this._field2.setGravity(Gravity.LEFT);
                break;
            }

            this._field2.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
            this._field2.setLayoutParams(llp);
            this._field2.setTypeface(this._fontUtils.getFontFace(field.fontFace));
        } else {
            this._field2.setVisibility(View.GONE);
        }

        // Third field
        field = this._distilledTemplate.metadataGroup.field3;
        // Field 3 follows the same show, hide and style rules as field 1.
        if (field != null && this._field3.getText().length() != 0) {
            // show it
            this._field3.setVisibility(View.VISIBLE);

            // config layout
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);

            this._field3.setWidth(field.width);
            this._field3.setBackgroundColor(field.backgroundColor);
            this._field3.setTextColor(field.fontColor);
            this._field3.setTextSize(field.fontSize);
            this._field3.setLineSpacing(field.addedLineHeight, 1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this._field3.setLetterSpacing(field.letterSpacing);
            }

            switch (field.align) {
            case CENTER:
                this._field3.setGravity(Gravity.CENTER_HORIZONTAL);
                break;

            case RIGHT:
                this._field3.setGravity(Gravity.RIGHT);
                break;

            default:
                this._field3.setGravity(Gravity.LEFT);
                break;
            }

            this._field3.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
            this._field3.setLayoutParams(llp);
            this._field3.setTypeface((this._fontUtils.getFontFace(field.fontFace)));

        } else {
            this._field3.setVisibility(View.GONE);
        }

        // set padding
        this._metadataGroup.setPadding(this._distilledTemplate.metadataGroup.paddingLeft, this._distilledTemplate.metadataGroup.paddingTop,
                this._distilledTemplate.metadataGroup.paddingRight, this._distilledTemplate.metadataGroup.paddingBottom);

        // set align
        switch (this._distilledTemplate.metadataGroup.align) {
        // The vertical position of the fields inside the group: BOTTOM and CENTER map directly,
        // and anything else falls back to TOP.
        case BOTTOM:
            this._metadataGroup.setGravity(Gravity.BOTTOM);
            break;

        case CENTER:
            this._metadataGroup.setGravity(Gravity.CENTER_VERTICAL);
            break;

        default:
            this._metadataGroup.setGravity(Gravity.TOP);
            break;
        }

        // set background color of the metadata group
        this._metadataGroup.setBackgroundColor(this._distilledTemplate.metadataGroup.backgroundColor);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The overlay is measured with the parent's specs before the template check, so it has a
        // size even while the card waits for distillation.
        this._transitionView.measure(widthMeasureSpec, heightMeasureSpec);
        // Check if data are available
        if (!this._distilledTemplate.initialized) {
            // Card not yet processed
            this._distilledTemplate.distillationComplete.addOnce(this._cardRefresherHandler);
            // While the template is distilling, the refresher is registered on
            // distillationComplete and the default measure is used; the handler's requestLayout
            // reruns this method.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Update the view
            updateTemplateProperties();
            // set the card size.
            int wallCardSpecWidth = MeasureSpec.makeMeasureSpec(this._distilledTemplate.width, MeasureSpec.EXACTLY);
            // The card ignores the parent's specs. A template of width 300 and height 200 always
            // yields EXACTLY 300 by 200 pixels.
            int wallCardSpecHeight = MeasureSpec.makeMeasureSpec(this._distilledTemplate.height, MeasureSpec.EXACTLY);
            super.onMeasure(wallCardSpecWidth, wallCardSpecHeight);

            // set image size
            wallCardSpecWidth = MeasureSpec.makeMeasureSpec(this._distilledTemplate.image.width, MeasureSpec.EXACTLY);
            // The thumbnail and its background get the same exact size, so the background fills
            // exactly the image area.
            wallCardSpecHeight = MeasureSpec.makeMeasureSpec(this._distilledTemplate.image.height, MeasureSpec.EXACTLY);
            this._thumbnailBackground.measure(wallCardSpecWidth, wallCardSpecHeight);
            this._thumbnail.measure(wallCardSpecWidth, wallCardSpecHeight);

            // measure metadata group size
            wallCardSpecWidth = MeasureSpec.makeMeasureSpec(this._distilledTemplate.metadataGroup.width, MeasureSpec.EXACTLY);
            wallCardSpecHeight = MeasureSpec.makeMeasureSpec(this._distilledTemplate.metadataGroup.height, MeasureSpec.EXACTLY);
            this._metadataGroup.measure(wallCardSpecWidth, wallCardSpecHeight);
            // Called on every measure pass once the template is ready; _thumbnailImageLoaded keeps
            // it to one request per card.
            loadImage();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The overlay always spans the full card, (r - l) by (b - t), starting at the card's own
        // origin.
        this._transitionView.layout(0, 0, r - l, b - t);
        if (!this._distilledTemplate.initialized) {
            return;
        }

        // update dimension based on processed template
        if (this._distilledTemplate.image.isVisible) {
            // Image coordinates come from the template and are relative to the card; a template
            // with an invisible image skips placing both views.
            this._thumbnailBackground.layout(this._distilledTemplate.image.left, this._distilledTemplate.image.top, this._distilledTemplate.image.right,
                    this._distilledTemplate.image.bottom);
            this._thumbnail.layout(this._distilledTemplate.image.left, this._distilledTemplate.image.top, this._distilledTemplate.image.right, this._distilledTemplate.image.bottom);
        }

        // The metadata group is always placed at the template rectangle, even when all three
        // fields are GONE.
        this._metadataGroup.layout(this._distilledTemplate.metadataGroup.left, this._distilledTemplate.metadataGroup.top, this._distilledTemplate.metadataGroup.right,
                this._distilledTemplate.metadataGroup.bottom);

    }

    /********************************
     * 
     * // foreground drawable handling
     * 
     ********************************/

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Copies the view's pressed and focused state into the selector, and invalidates so the
        // change is drawn.
        _foregroundDrawable.setState(getDrawableState());

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The foreground covers the whole card and follows every size change.
        super.onSizeChanged(w, h, oldw, oldh);
        // Ripple Drawable
        _foregroundDrawable.setBounds(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super puts the selector above the thumbnail and text.
        super.draw(canvas);
        // Ripple Drawable
        _foregroundDrawable.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, animation frames invalidated by the foreground drawable would be ignored.
        return super.verifyDrawable(who) || (who == _foregroundDrawable);
    }

    @TargetApi(11)
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Skips any running selector animation, for example when a recycled card is rebound.
        _foregroundDrawable.jumpToCurrentState();
    }

    @TargetApi(21)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        // Moves the ripple origin to the touch point; onTouchEvent feeds it because touches are
        // otherwise not handled here.
        _foregroundDrawable.setHotspot(x, y);
    }

    @Override
    public void setCard(Card card) {
        super.setCard(card);
        // A null card changes nothing, so the previous texts and clickability stay.
        if (card != null) {
            if (_thumbnail != null) {
                // Clears the previous card's image so a recycled view does not show a stale
                // thumbnail; the thumbnail view is still null before the first
                // setDistilledTemplate.
                _thumbnail.setImageResource(android.R.color.transparent);
            }
            this._thumbnailImageLoaded.set(false);
            ContentElement<?> contentElement = card.getContentElement();

            // The texts are joined with single spaces for accessibility. Field1 "A", field2 "B"
            // and no field3 give "A B"; with no field1 the result starts with a space, as in " B".
            String mergedContentDescriptionFields = "";

            CardTemplateDescriptor.MetadataGroup metadataGroup = card.getTemplate().getMetadataGroup();

            if (metadataGroup.field1 != null) {
                String text1 = ReplacementTokenParser.parseTokenString(metadataGroup.field1.text, contentElement, _context);

                _field1.setText(text1);
                mergedContentDescriptionFields = text1;
            } else {
                _field1.setText("");
            }

            if (metadataGroup.field2 != null) {
                String text2 = ReplacementTokenParser.parseTokenString(metadataGroup.field2.text, contentElement, _context);

                _field2.setText(text2);
                mergedContentDescriptionFields += (" " + text2);
            } else {
                _field2.setText("");
            }

            if (metadataGroup.field3 != null) {
                String text3 = ReplacementTokenParser.parseTokenString(metadataGroup.field3.text, contentElement, _context);

                _field3.setText(text3);
                mergedContentDescriptionFields += (" " + text3);
            } else {
                _field3.setText("");
            }

            // A debug preference appends the content version to field 1, so "Title" with version 3
            // becomes "Title (3)". The content description was already built and does not include
            // it.
            if (_preferencesService.getBoolean("ShowBrowseEntityVersion", false)) {
                int version = Integer.parseInt(ReplacementTokenParser.parseTokenString("{{version}}", contentElement, _context));
                _field1.setText(_field1.getText().toString() + " (" + version + ")");
            }

            setContentDescriptionForAccessibility(mergedContentDescriptionFields);

            // Banners without a usable web link become unclickable, so taps on them do nothing.
            setClickable(isContentClickable(contentElement));
        }
    }

    private boolean isContentClickable(ContentElement<?> content) {
        // Every non-Banner element is clickable. A Banner is clickable only with
        // TapAction.WEB_LINK and a non-null URL, which the click listener then parses.
        boolean result = true;
        if (content instanceof Banner) {
            Banner banner = (Banner) content;
            if (banner.getTapAction() != Banner.TapAction.WEB_LINK || banner.getWebLinkUrl() == null) {
                result = false;
            }
        }
        return result;
    }

    @TargetApi(21)
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Manually propagate the hotspot
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only the hotspot is updated; returning false leaves the touch unconsumed, since
            // press and click come from the gesture listener.
            drawableHotspotChanged(event.getX(), event.getY());
        }

        return false;
    }

    public void setContentDescriptionForAccessibility(String mergedCollectionStuff) {

        // A null or empty text falls back to the noTitle string resource.
        if (!Strings.isNullOrEmpty(mergedCollectionStuff)) {
            setContentDescription(mergedCollectionStuff);
        } else {
            setContentDescription(getResources().getString(R.string.noTitle));
        }

    }

    /**
     * 
     * Helper method for skipLevel management.
     * 
     * @param element the content element of the clicked card
     * @return true if the browse page of the collection should be skipped
     */
    private boolean shouldSkipLevel(ContentElement<?> element) {
        boolean skipLevel = false;
        // The preference makes every Collection skip its browse page. Without it, a Collection
        // skips only when it opens to CONTENT_VIEW, and other elements never skip.
        boolean showCards = _preferencesService.getBoolean("SkipCollectionBrowsePage", false);

        if (element instanceof Collection) {
            Collection collection = ((Collection) element);
            skipLevel = showCards || Collection.OpenTo.CONTENT_VIEW == collection.getOpenTo();
        }
        return skipLevel;
    }

    private void openNewFragment() {
        Activity activity = MainApplication.getCurrentActivity();
        if (null == activity) {
            // Clicking cleared clickable in onSingleTapUp, so it is restored here or the card
            // would stay dead.
            DpsLog.w(DpsLogCategory.CARD_VIEW, "Current activity was null when trying to open a new activity.");
            setClickable(true);
            return;
        }

        // update unversioned references before navigating so the latest version of the collection is used
        if (!_card.getCollectionElement().isVersioned()) {
            // Refreshing the unversioned reference first means navigation uses the latest
            // collection version.
            _card.getCollectionElement().getUnversionedReference().update(false);
        }

        final ContentElement<?> element = _card.getContentElement();
        LoadAt loadAt = null;
        // Without a parent element no LoadAt is built, and navigateTo receives null.
        if (_parentCollectionElement != null) {
            // Saves the parent's scroll position keyed by the clicked element's name and persists
            // it in the background, so coming back scrolls to this card.
            _parentCollectionElement.setScrollPosition(new CollectionScrollPosition(element.getName()), new NavigationController.ScrollDescriptor(this, false), false);
            _parentCollectionElement.backgroundPersist();

            // determine what to load
            final ContentElement<?> currentElement = _parentCollectionElement.getContentElement();
            boolean currentViewIsSearch = (currentElement instanceof Collection) && ((Collection) currentElement).isSearch();

            // Inside a search view the target is loaded through the search term, with a leaf
            // target of VIEW for a Collection and ARTICLE otherwise.
            if (currentViewIsSearch) {
                String term = ((Collection) currentElement).getSearchKeyword();
                LoadAt.Target leafTarget = new LoadAt.Target(element instanceof Collection ? LoadAt.TargetType.VIEW : LoadAt.TargetType.ARTICLE, element.getName());
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH_RESULT, term, leafTarget);
            } else if (shouldSkipLevel(element)) {

                // When skipping a level, the clicked collection is loaded indirectly by its id. A
                // newer version is checked for in the background unless the element is a shell.
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_INDIRECT, _card.getCollectionElement().getId(), _collectionContext);

                // check for a newer version of the collection in the background while navigating
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!element.isShell()) {
                            _card.getCollectionElement().getUnversionedReference().checkForUpdate();
                        }
                    }
                });

            } else {
                // Otherwise the direct load uses the parent's id, not the clicked element's.
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT, _parentCollectionElement.getId(), _collectionContext);
            }

            if (element instanceof Collection) {
                // Click tracking separates collections from everything else, which is counted as
                // an article.
                _collectionEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
            } else { // article
                _articleEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
            }
        }

        _collectionContext.getActivity().navigateTo(loadAt, this);
        // Restores the clickability that the tap removed once navigation has been requested.
        setClickable(true);
    }

    OnClickListener _cardViewOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Articles and Collections navigate. Banners route by link scheme: "navto" and "goto"
            // go to the navigation controller, and any other link goes to UriUtils, with the last
            // argument true for http or file URIs. Any other element type is an error.
            final ContentElement<?> element = _card.getContentElement();
            if (element instanceof Article || element instanceof Collection) {
                openNewFragment();
            } else if (element instanceof Banner) {
                Banner banner = (Banner) element;
                _bannerEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
                Uri uri = Uri.parse(banner.getWebLinkUrl());
                String scheme = uri.getScheme();

                if ("navto".equalsIgnoreCase(scheme)) {
                    _collectionContext.getNavigationController().handleNavToUri(uri, ImageCardView.this);
                } else if ("goto".equalsIgnoreCase(scheme)) {
                    _collectionContext.getNavigationController().handleGoToUri(uri);
                } else {
                    UriUtils.handleUri(null, null, uri, UriUtils.isHttpUri(uri) || UriUtils.isFileUri(uri));
                }
                setClickable(true);
            } else { // should never get here.
                // Clickable is restored before throwing, so a caught exception does not leave the
                // card dead.
                setClickable(true);
                throw new IllegalStateException("Illegal ContentElement card clicked: " + element);
            }
        }
    };

    public void showTransitionView() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The overlay fades in from 0.1 to full opacity over 200 ms, only on API 21 and later,
            // matching the transition name set in setDistilledTemplate.
            this._transitionView.setVisibility(View.VISIBLE);

            AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
            anim.setDuration(200);
            this._transitionView.startAnimation(anim);
        }
    }

    public void hideTransitionView() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // start an animation to hide the transition screen
            AlphaAnimation anim = new AlphaAnimation(1f, 0f);
            // It fades out over 200 ms and only becomes INVISIBLE when the animation ends, so it
            // stays visible during the fade.
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ImageCardView.this._transitionView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Do nothing
                }
            });
            this._transitionView.startAnimation(anim);
        }
    }

    public View getTransitionView() {
        return this._transitionView;
    }

    // Load the thumbnail at the size given by the distilled template
    private void loadImage() {

        // Requires a bound card. The load starts only if a default thumbnail href exists and the
        // flag flips from false to true; without a thumbnail, the card is marked done immediately
        // on each measure pass.
        final ContentElement<?> content = _card.getContentElement();

        // check for thumbnails
        if (content.getDynamicThumbnailHref() != null && content.getDynamicThumbnailHref().getDefaultHref() != null
                && this._thumbnailImageLoaded.compareAndSet(false, true)) {
            this._executor.execute(new Runnable() {
                @Override
                public void run() {

                    try {
                        // The size-specific href is chosen from the template image size and the
                        // device size percentage, for example 300 by 200 scaled by that
                        // percentage. The URL work runs off the UI thread because
                        // createDeliveryUrl can throw IOException.
                        String downSampledThumbnailUrl = _settingsService.createDeliveryUrl(
                                content.getSelfHref(),
                                content.getDynamicThumbnailHref().getHrefForSize(_distilledTemplate.image.width, _distilledTemplate.image.height,
                                        _deviceUtils.getImageSizePercent()));

                        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "thumbnail size %s x %s url: %s", _distilledTemplate.image.width, _distilledTemplate.image.height,
                                downSampledThumbnailUrl);

                        String originalThumbnailUrl = _settingsService.createDeliveryUrl(
                                content.getSelfHref(),
                                content.getDynamicThumbnailHref().getDefaultHref());

                        // If our selected size is the default defined by the content service than pass null
                        if (originalThumbnailUrl.equals(downSampledThumbnailUrl)) {
                            originalThumbnailUrl = null;
                        }


                        if (MainApplication.isPerformance()) {
                            PerformanceLogger.startTimeStamp("THUMBNAIL_REQUEST", "Thumbnail Loaded for " + DpsLog.getName(_card.getContentElement())
                                    + PerformanceLogger.URL + downSampledThumbnailUrl);
                        }

                        final String finalOriginalUrl = originalThumbnailUrl; // Because closures must be final in Java
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The request is dropped if the hosting activity is already
                                // destroyed; this casts _context to Activity.
                                if (((Activity) _context).isDestroyed()) {
                                    return;
                                }

                                // Registered before the request starts and unregistered in
                                // onThumbnailDone, which runs on success, on failure, or on
                                // detach.
                                _downloadManager.registerPendingGlideView(ImageCardView.this);

                                // Centre-cropped into the thumbnail with a cross-fade, and the
                                // source data is cached on disk; _glideListener reports the end of
                                // the request.
                                Glide.with(_context)
                                        .load(new DpsGlideUrl(
                                                content,
                                                (FilteredCollection) _parentCollectionElement.getContentElement(),
                                                downSampledThumbnailUrl,
                                                finalOriginalUrl
                                        ))
                                        .listener(_glideListener)
                                        .centerCrop()
                                        .crossFade()
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                        .into(_thumbnail);
                            }
                        });

                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.CARD_VIEW, e, "Failed to load thumbnail url");
                    }

                }
            });

        } else if (content.getDynamicThumbnailHref() == null || content.getDynamicThumbnailHref().getDefaultHref() == null) {
            onThumbnailDone(true);
        }

    }

    /**
     * Both callbacks return false, so Glide still applies its own result or error handling to the
     * thumbnail.
     */
    private final RequestListener<DpsGlideUrl, GlideDrawable> _glideListener = new RequestListener<DpsGlideUrl, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, DpsGlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
            // A failed load still counts as done and still requests the card prefetch.
            onThumbnailDone(true);
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, DpsGlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            // If the card has been cleared nothing happens, including no unregistering from the
            // download manager.
            if (_card != null) {
                if (MainApplication.isPerformance()) {
                    final ContentElement<?> content = _card.getContentElement();
                    try {

                        // The sized URL is rebuilt only so the performance timing entry closes
                        // with the same label it opened with.
                        String downSampledThumbnailUrl = _settingsService.createDeliveryUrl(
                                content.getSelfHref(),
                                content.getDynamicThumbnailHref().getHrefForSize(_distilledTemplate.image.width, _distilledTemplate.image.height,
                                        _deviceUtils.getImageSizePercent()));

                        if (MainApplication.isPerformance()) {
                            PerformanceLogger.endTimeStamp("THUMBNAIL_REQUEST", "Thumbnail Loaded for " + DpsLog.getName(_card.getContentElement())
                                    + PerformanceLogger.URL + downSampledThumbnailUrl);
                        }

                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Failed to load thumbnail url");
                    }
                }

                onThumbnailDone(true);
            }

            return false;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    private Drawable _foregroundDrawable;

    private OnGestureListener _gestureListener;

    @Override
    protected void onDetachedFromWindow() {
        // Detaching unregisters the pending view and cancels any prefetch of this card.
        super.onDetachedFromWindow();
        // unregister view and cancel operations
        onThumbnailDone(false);
    }

    /**
     * Performs processing that happens after the thumbnail is loaded.
     * 
     * @param prefetchCard
     *            - true if you want the associated card to be prefetched.
     */
    private void onThumbnailDone(boolean prefetchCard) {
        // Unregistering always happens. With a card bound, it is marked download-complete and,
        // unless the DisableCardPrefetch preference is set, a CARD_PREFETCH operation is requested
        // (true) or cancelled (false) for it.
        this._downloadManager.unregisterPendingGlideView(this);
        if (this._card != null) {
            setDownloadComplete(true);

            if (!_preferencesService.getBoolean("DisableCardPrefetch", false)) {
                if (prefetchCard) {
                    this._operationManager.requestOperation(OperationTaskType.CARD_PREFETCH, this._card, new PrefetchOperationCreator(_operationFactory, this._card), false);
                } else {
                    this._operationManager.cancelOperation(OperationTaskType.CARD_PREFETCH, this._card);
                }
            }
        }
    }

}
