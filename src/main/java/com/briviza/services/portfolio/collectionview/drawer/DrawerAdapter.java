/*
 * Builds the navigation drawer's rows for a RecyclerView and keeps them current as the underlying
 * models change. The rows are an optional branding image with a divider, one row per listed
 * article or collection in the drawer collection's leading chunk, then a divider, an optional
 * sign-in row and a settings row. Signal handlers for authentication, the drawer collection, its
 * chunks and the top-level element post the _updateDrawer runnable to the UI thread, which
 * rebuilds the list and then refreshes the selection. setCollectionContext must run before any
 * content row, brand image or paging can appear, and onDestroy detaches the handlers it attached.
 * Further pages are fetched on the executor, one request at a time, until the leading chunk
 * reports complete.
 */
package com.briviza.services.portfolio.collectionview.drawer;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.auth.AuthenticationModel;
import com.briviza.services.portfolio.chrome.ChromeCustomization;
import com.briviza.services.portfolio.chrome.ChromeDrawerDivider;
import com.briviza.services.portfolio.chrome.ChromeView;
import com.briviza.services.portfolio.chrome.ChromeViewType;
import com.briviza.services.portfolio.chrome.DrawerMenuItemView;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.drawer.DrawerMenuItem.ItemType;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EdgeAuthToken;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.ChunkElementsAddedData;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.IChunkList;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.collection.CollectionLoadMoreElementsOperation;
import com.briviza.services.portfolio.operation.exceptions.OperationException;
import com.briviza.services.portfolio.operation.update.EntityUpdateCheckOperation;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal.Handler;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk.LoadMoreOption;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerItemHolder>
{
    private final Context                                _context;
    /**
     * Null until setCollectionContext; written and read under the adapter's monitor because signal
     * handlers may read it from threads other than the one that sets it.
     */
    private CollectionElement _topLevelCollectionElement;
    private final ThreadUtils                            _threadUtils;
    /**
     * One Selector shared with every holder this adapter creates, so holders can ask it at bind
     * time whether their element is the selected one.
     */
    private final Selector<CollectionElement>            _selector;
    /**
     * Null until setCollectionContext; updateList, updateSelection and loadMoreElementsIfNecessary
     * skip all collection work while it is null.
     */
    private CollectionContext                            _collectionContext;
    private final AuthenticationModel                    _authModel;
    private final SettingsService                        _settingsService;
    private final Executor                               _executor;
    private final ChromeCustomization                    _chromeCustomization;
    private final EntitlementHelper                      _entitlementHelper;
    /**
     * Cleared when the logo fails to load, so the next updateList leaves out the branding row and
     * its divider; set again when the publication's logo property changes.
     */
    private boolean                                      _showBrandImage         = true;
    /**
     * Claimed with compareAndSet before a load-more task is queued and released when that task
     * ends, so at most one paging request is queued or running at any time.
     */
    private final AtomicBoolean                          _isLoadMoreRequested    =
                                                                                            new AtomicBoolean(
                                                                                                    false);
    /**
     * The chunk whose elements-added signal is subscribed; the chunk-merged handler swaps it so
     * the subscription follows merges and onDestroy unsubscribes from the right chunk.
     */
    private ISignalingPagedChunk                         _leadingChunk = null;

    /**
     * With no collection context yet, the initial list holds only a divider, an optional sign-in
     * row and the settings row.
     */
    public DrawerAdapter(
            Context context,
            ThreadUtils threadUtils,
            SignalFactory signalFactory,
            AuthenticationModel authenticationModel,
            SettingsService settingsService,
            Executor executor,
            ChromeCustomization chromeCustomization,
            EntitlementHelper entitlementHelper
    )
    {
        _context = context;
        _topLevelCollectionElement = null;
        _threadUtils = threadUtils;
        _selector = new Selector<CollectionElement>(signalFactory);
        // Must be created before _updateDrawer runs at the end of this constructor; the handler
        // fields and _updateDrawer already exist because field initializers run before the
        // constructor body.
        _drawerItems = new ArrayList<DrawerMenuItem>();
        _collectionContext = null;
        _authModel = authenticationModel;
        _authModel.getChangedSignal().add(_authChangeHandler);
        _settingsService = settingsService;
        _executor = executor;
        _chromeCustomization = chromeCustomization;
        _entitlementHelper = entitlementHelper;
        // Runs directly on the constructing thread rather than being posted, so the adapter has
        // rows as soon as it is built.
        _updateDrawer.run();
    }

    /**
     * collectionContext must not be null, as it is dereferenced at once. The top-level element is
     * subscribed under the lock, then the collection, the chunk list and the leading chunk; only
     * after that is the list built and paging started.
     */
    public void setCollectionContext(CollectionContext collectionContext)
    {
        _collectionContext = collectionContext;
        synchronized (DrawerAdapter.this)
        {
            _topLevelCollectionElement = collectionContext.getDrawerCollectionElement();
            _topLevelCollectionElement.getChangedSignal().add(_collectionElementChangeHandler);
            _topLevelCollectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);
        }
        _collectionContext.getDrawerCollection().getChangedSignal().add(_collectionChangeHandler);
        _collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
        // Captured here so onDestroy can remove the handler from the same chunk, which the
        // chunk-merged handler may later replace.
        _leadingChunk = _collectionContext.getDrawerCollection().getLeadingChunk();
        _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);
        _updateDrawer.run();
        // Starts paging at once if the leading chunk is not complete, without waiting for
        // updateIfNeeded.
        loadMoreElementsIfNecessary();
    }

    /**
     * Does nothing when no collection context was ever set. Otherwise it removes the handlers
     * added by setCollectionContext and the publication handler added when the brand image row was
     * created.
     */
    public void onDestroy()
    {
        if (_collectionContext != null)
        {
            synchronized (DrawerAdapter.this)
            {
                if (_topLevelCollectionElement != null)
                {
                    _topLevelCollectionElement.getChangedSignal().remove(_collectionElementChangeHandler);
                    _topLevelCollectionElement.getUnversionedReference().getChangedSignal()
                            .remove(_referenceChangedHandler);
                }
            }
            _collectionContext.getDrawerCollection().getChangedSignal().remove(_collectionChangeHandler);
            _collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().remove(_chunkMergedHandler);
            _leadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
            _collectionContext.getPublication().getCurrent().getChangedSignal().remove(_publicationChangeHandler);
        }
    }

    /**
     * Reacts only to a scrollPosition change. It calls updateSelection on the dispatching thread,
     * which then posts its own redraw to the UI thread; several scrollPosition entries in one
     * batch each trigger this.
     */
    private final Handler<List<PropertyChange<CollectionElement>>> _collectionElementChangeHandler =
                                                                           new Handler<List<PropertyChange<CollectionElement>>>()
                                                                           {
                                                                               @Override public void onDispatch(
                                                                                       List<PropertyChange<CollectionElement>> data
                                                                               )
                                                                               {
                                                                                   for (PropertyChange<CollectionElement> change : data)
                                                                                   {
                                                                                       if (change.getPropertyName()
                                                                                               .equals(
                                                                                                       "scrollPosition"
                                                                                               ))
                                                                                       {
                                                                                           updateSelection();
                                                                                       }
                                                                                   }
                                                                               }
                                                                           };

    /**
     * A currentVersion change on the top-level element's reference posts a full rebuild to the UI
     * thread, once for each matching entry in the batch.
     */
    private final Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _referenceChangedHandler =
                                                                                             new Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>()
                                                                                             {
                                                                                                 @Override public void onDispatch(
                                                                                                         List<PropertyChange<UnversionedReference<ContentElement>>> data
                                                                                                 )
                                                                                                 {
                                                                                                     for (PropertyChange<UnversionedReference<ContentElement>> change : data)
                                                                                                     {
                                                                                                         if (change.getPropertyName()
                                                                                                                 .equals(
                                                                                                                         "currentVersion"
                                                                                                                 ))
                                                                                                         {
                                                                                                             _threadUtils
                                                                                                                     .runOnUiThread(
                                                                                                                             _updateDrawer
                                                                                                                     );
                                                                                                         }
                                                                                                     }
                                                                                                 }
                                                                                             };

    /**
     * Rebuilds the list before refreshing the selection, so the selection's redraw runs against
     * the fresh rows. Handlers post this to the UI thread, while the constructor and
     * setCollectionContext call it directly.
     */
    private final Runnable _updateDrawer = new Runnable()
    {
        @Override public void run()
        {
            updateList();
            updateSelection();
        }
    };

    /**
     * Only a chunks change on the drawer collection triggers a rebuild, posted to the UI thread.
     */
    private final Handler<List<PropertyChange<Collection>>> _collectionChangeHandler     =
                                                                    new Handler<List<PropertyChange<Collection>>>()
                                                                    {
                                                                        @Override public void onDispatch(
                                                                                List<PropertyChange<Collection>> data
                                                                        )
                                                                        {
                                                                            for (PropertyChange<Collection> change : data)
                                                                            {
                                                                                if (change.getPropertyName()
                                                                                        .equals("chunks"))
                                                                                {
                                                                                    _threadUtils.runOnUiThread(
                                                                                            _updateDrawer
                                                                                    );
                                                                                }
                                                                            }
                                                                        }
                                                                    };
    /**
     * Backing list for the item count, binding, view types and getSelectedIndex. It is changed
     * only inside updateList, which holds the adapter lock, while those readers read it without
     * the lock.
     */
    private final List<DrawerMenuItem>                      _drawerItems;
    /**
     * Assigned each time a branding row view is created; refreshBrandImage loads the logo into
     * whichever view was assigned last.
     */
    private ImageView                                    _brandImage;

    /**
     * A hasAuthentication change rebuilds the list because it decides whether the sign-in row
     * appears. An isSignedIn change also rebuilds, so the row can switch between sign in and sign
     * out. It may also run a visibility check that blocks this dispatching thread until it
     * finishes.
     */
    private final Handler<List<PropertyChange<AuthenticationModel>>> _authChangeHandler =
                                                                              new Handler<List<PropertyChange<AuthenticationModel>>>()
                                                                              {
                                                                                  @Override public void onDispatch(
                                                                                          List<PropertyChange<AuthenticationModel>> data
                                                                                  )
                                                                                  {
                                                                                      for (PropertyChange<AuthenticationModel> change : data)
                                                                                      {
                                                                                          if ("hasAuthentication".equals(change
                                                                                                  .getPropertyName()))
                                                                                          {
                                                                                              _threadUtils
                                                                                                      .runOnUiThread(
                                                                                                              _updateDrawer
                                                                                                      );
                                                                                          }
                                                                                          else if ("isSignedIn"
                                                                                                  .equals(
                                                                                                          change
                                                                                                                  .getPropertyName()
                                                                                                  ))
                                                                                          {
                                                                                              _threadUtils
                                                                                                      .runOnUiThread(
                                                                                                              _updateDrawer
                                                                                                      );
                                                                                              // A snapshot taken under the lock, so the null check
                                                                                              // and the later call both see the same element even
                                                                                              // if setCollectionContext runs at the same time.
                                                                                              CollectionElement topLevelCollectionElement;
                                                                                              synchronized (DrawerAdapter.this)
                                                                                              {
                                                                                                  topLevelCollectionElement = _topLevelCollectionElement;
                                                                                              }
                                                                                              if (topLevelCollectionElement != null && topLevelCollectionElement
                                                                                                      .getUnversionedReference()
                                                                                                      .shouldTryAutoVisibilityUpdate())
                                                                                              {
                                                                                                  updateCollectionVisibility();
                                                                                              }
                                                                                          }
                                                                                      }
                                                                                  }
                                                                              };

    /**
     * Blocks the calling thread until the visibility check operation completes. Any exception is
     * logged under NETWORK and swallowed, including a failed operation or a null top-level
     * element, so the caller never sees a failure.
     */
    private void updateCollectionVisibility()
    {
        try
        {
            CollectionElement topLevelCollectionElement;
            synchronized (this)
            {
                topLevelCollectionElement = _topLevelCollectionElement;
            }
            EntityUpdateCheckOperation op = topLevelCollectionElement.getUnversionedReference()
                    .checkForVisibility();
            op.waitForCompletion();
        }
        catch (Exception e)
        {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for visibility");
        }
    }

    /**
     * Elements appended to the leading chunk, for example by a load-more page, post a rebuild so
     * the new rows appear.
     */
    private final Handler<ChunkElementsAddedData> _elementsAddedHandler = new Handler<ChunkElementsAddedData>()
    {
        @Override
        public void onDispatch(ChunkElementsAddedData data)
        {
            _threadUtils.runOnUiThread(_updateDrawer);
        }
    };

    /**
     * When a merge replaces the subscribed leading chunk, the handler moves from the old chunk to
     * the new one under the lock. It does not rebuild the list itself, and it assumes both values
     * are ISignalingPagedChunk instances.
     */
    private final Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Handler<PropertyChange<IChunkList>>()
    {
        @Override
        public void onDispatch(PropertyChange<IChunkList> change) {
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) change.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk) change.getNewValue();
            synchronized (DrawerAdapter.this)
            {
                if (_leadingChunk == oldChunk)
                {
                    _leadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
                    _leadingChunk = newChunk;
                    _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                }
            }
        }
    };

    /**
     * Synchronized so concurrent rebuilds cannot interleave clear and add. Example: with a logo,
     * three viewable elements of which one is an article hidden from browse, and authentication
     * shown, the result is brand, divider, two element rows, divider, sign-in and settings, which
     * is seven rows.
     */
    private synchronized void updateList()
    {
        _drawerItems.clear();
        if (_collectionContext != null)
        {
            Collection collection = _collectionContext.getDrawerCollection();
            // While the drawer collection is a shell, the list is left empty and the view is
            // notified before this returns.
            if (collection.isShell())
            {
                notifyDataSetChanged();
                return;
            }
            ISignalingPagedChunk elements = collection.getLeadingChunk();
            Publication publication = _collectionContext.getPublication().getCurrent();
            // The branding row needs the flag still set and a logo href that is neither null nor
            // empty; its divider is added only with it.
            if (_showBrandImage && publication.getLogoHref() != null && !(publication.getLogoHref().isEmpty()))
            {
                _drawerItems.add(new DrawerMenuItem(ItemType.BRANDING_IMAGE, publication.getLogoHref()));
                _drawerItems.add(new DrawerMenuItem(ItemType.DIVIDER));
            }
            if (elements != null)
            {
                // Iterates over a new ArrayList built from the viewable elements rather than the
                // returned collection itself.
                ArrayList<CollectionElement> viewableElements = new ArrayList<>(elements.getViewableElements());
                for (CollectionElement element : viewableElements)
                {
                    ContentElement<?> contentElement = element.getContentElement();
                    // Articles flagged hideFromBrowsePage are skipped, collections are always
                    // listed, and content of any other type gets no row.
                    if (contentElement instanceof Article)
                    {
                        if (!((Article)contentElement).hideFromBrowsePage())
                        {
                            _drawerItems.add(new DrawerMenuItem(ItemType.COLLECTION_ELEMENT, element));
                        }
                    }
                    else if (contentElement instanceof Collection)
                    {
                        _drawerItems.add(new DrawerMenuItem(ItemType.COLLECTION_ELEMENT, element));
                    }
                }

            }
        }
        // This trailing part is added in every case, even with no context or no leading chunk, so
        // settings is always the last row.
        _drawerItems.add(new DrawerMenuItem(ItemType.DIVIDER));
        if (_authModel.hasAuthentication() && !_chromeCustomization.shouldHideAuthenticationFromDrawer())
        {
            _drawerItems.add(new DrawerMenuItem(ItemType.SIGN_IN, _authModel));
        }
        _drawerItems.add(new DrawerMenuItem(ItemType.SETTINGS));

        // Runs on whichever thread called updateList; only the handler paths guarantee that this
        // is the UI thread.
        notifyDataSetChanged();
    }

    /**
     * A logo change re-enables the brand image and reloads it into the current view. It does not
     * rebuild the list, so the rows themselves change only on the next rebuild.
     */
    private Handler<List<PropertyChange<Publication>>>                _publicationChangeHandler =
                                                                              new Handler<List<PropertyChange<Publication>>>()
                                                                              {
                                                                                  @Override public void onDispatch(
                                                                                          List<PropertyChange<Publication>> data
                                                                                  )
                                                                                  {
                                                                                      for (PropertyChange<Publication> change : data)
                                                                                      {
                                                                                          if (change.getPropertyName()
                                                                                                  .equals("logo"))
                                                                                          {
                                                                                              _showBrandImage = true;
                                                                                              refreshBrandImage();
                                                                                          }
                                                                                      }
                                                                                  }
                                                                              };

    /**
     * viewType comes from getItemViewType: 0 is a text row, 1 a divider and 2 the brand image. The
     * context passed at construction must be a CollectionActivity because of the cast. Any other
     * viewType would return a null holder, but getItemViewType only yields these three.
     */
    @Override
    public DrawerItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The drawer's root ChromeView is looked up and registered for app-menu styling each time
        // a holder is created, before the row view itself is registered.
        ChromeView cv = (ChromeView) parent.getRootView().findViewById(R.id.drawer);
        _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, cv);

        DrawerItemHolder holder = null;
        if(viewType == 0)
        {
            DrawerMenuItemView view = (DrawerMenuItemView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_menu_item, parent, false);
            _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, view);
            holder = new DrawerItemHolder(view, _selector, (CollectionActivity)_context);
        }
        else if(viewType == 1)
        {
            ChromeDrawerDivider view = (ChromeDrawerDivider) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_divider, parent, false);
            _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, view);
            holder = new DrawerItemHolder(view, _selector, (CollectionActivity)_context);
        }
        else if(viewType == 2)
        {
            _brandImage = (ImageView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_image, parent, false);
            // Starts the logo load as soon as the image view exists, because the load needs a
            // target view to draw into.
            refreshBrandImage();
            // Relies on _collectionContext being set, which holds here because the branding row is
            // only listed once a context exists.
            _collectionContext.getPublication().getCurrent().getChangedSignal().add(_publicationChangeHandler);
            holder = new DrawerItemHolder(_brandImage, _selector, (CollectionActivity)_context);
        }
        return holder;
    }

    /**
     * Works in two hops. On the executor it builds the delivery URL and fetches an edge-auth
     * token; then on the UI thread it starts the Glide load into _brandImage. A failed load clears
     * _showBrandImage and rebuilds, so the branding row and its divider disappear.
     */
    private void refreshBrandImage()
    {
        _executor.execute(new Runnable()
        {
            @Override public void run()
            {
                final Publication publication = _collectionContext.getPublication().getCurrent();
                final String url             = _settingsService
                        .createDeliveryUrlOnUiThread(publication.getLogoHref());

                EdgeAuthToken edgeAuthToken = _entitlementHelper.fetchGlideThumbnailEdgeAuthToken(publication);

                LazyHeaders.Builder builder = new LazyHeaders.Builder();
                // The token header is sent only when a token was returned; otherwise the request
                // carries no extra headers.
                if (edgeAuthToken != null)
                    builder.addHeader("x-dps-edgeauth-token", edgeAuthToken.token);
                final Headers headers = builder.build();

                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override public void run()
                    {
                        Activity activity = ((Activity)_context);
                        // The load is skipped once the activity is destroyed, because Glide binds
                        // the request to that activity's lifecycle.
                        if (!activity.isDestroyed())
                        {
                            GlideUrl imageUrl = new GlideUrl(url, headers);
                            Glide.with(((Activity)_context)).load(imageUrl).crossFade()
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .listener(new RequestListener<GlideUrl, GlideDrawable>()
                                    {
                                        @Override public boolean onException(
                                                Exception e,
                                                GlideUrl model,
                                                Target<GlideDrawable> target,
                                                boolean isFirstResource
                                        )
                                        {
                                            _showBrandImage = false;
                                            updateList();
                                            notifyDataSetChanged();
                                            // Returning false from both callbacks leaves Glide's
                                            // normal handling of errors and results in place.
                                            return false;
                                        }

                                        @Override public boolean onResourceReady(
                                                GlideDrawable resource,
                                                GlideUrl model,
                                                Target<GlideDrawable> target,
                                                boolean isFromMemoryCache,
                                                boolean isFirstResource
                                        )
                                        {
                                            return false;
                                        }
                                    }).into(_brandImage);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBindViewHolder(DrawerItemHolder holder, int pos)
    {
        // Each row binds its own DrawerMenuItem; the holder decides the text, the click action and
        // the selected styling.
        holder.bindMenuItem(_drawerItems.get(pos));
    }

    @Override
    public int getItemCount()
    {
        return _drawerItems.size();
    }

    /**
     * Skipped with no context or while the drawer collection is a shell. Otherwise it stores the
     * element in focus in the shared selector and posts a redraw, so bound holders select or
     * deselect themselves.
     */
    private void updateSelection()
    {
        if (_collectionContext != null && !_collectionContext.getDrawerCollection().isShell())
        {
            CollectionElement focusedElement = _collectionContext.getCollectionElementInFocus();
            _selector.setSelection(focusedElement);

            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Linear scan for the element row whose element equals the current selection. Example: with a
     * branding row and its divider first, the first element row is at index 2. Returns -1 when
     * nothing is selected or the selected element has no row.
     */
    public int getSelectedIndex()
    {
        CollectionElement selection = _selector.getSelection();
        if (selection != null)
        {
            int i = 0;

            for (DrawerMenuItem item : _drawerItems)
            {
                if (item.type.equals(ItemType.COLLECTION_ELEMENT) && item.extra.equals(selection))
                {
                    return i;
                }
                ++i;
            }
            return -1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * BRANDING_IMAGE maps to 2 and DIVIDER to 1; every other type, including sign-in and settings,
     * shares the text row type 0.
     */
    @Override
    public int getItemViewType(int position)
    {
        int type = 0;
        DrawerMenuItem item = _drawerItems.get(position);
        switch(item.type)
        {
            case BRANDING_IMAGE:
                type = 2;
                break;
            case DIVIDER:
                type = 1;
                break;
            default:
                type = 0;
        }
        return type;
    }

    /**
     * Public entry that resumes paging, for example after the leading chunk has grown.
     */
    public void updateIfNeeded()
    {
        loadMoreElementsIfNecessary();
    }

    /**
     * Does nothing without a context, without a leading chunk, once that chunk is complete, or
     * while another request holds the flag. Each page waits on the executor thread; a COMPLETED
     * page queues the next one, so a chunk needing three more pages runs three tasks in turn.
     */
    private void loadMoreElementsIfNecessary()
    {
        if (_collectionContext != null)
        {
            final Collection drawerCollection = _collectionContext.getDrawerCollection();
            final ISignalingPagedChunk elements = drawerCollection.getLeadingChunk();
            if (elements != null && !elements.isComplete())
            {
                if (_isLoadMoreRequested.compareAndSet(false, true))
                {
                    _executor.execute(new Runnable()
                    {
                        @Override public void run()
                        {
                            CollectionLoadMoreElementsOperation op = drawerCollection
                                    .loadMoreElements(elements, LoadMoreOption.NEXT);
                            // A null operation means no page was started, so the flag is simply
                            // released.
                            if (op != null)
                            {
                                try
                                {
                                    op.waitForCompletion();
                                }
                                catch (OperationException e)
                                {
                                    DpsLog.w(DpsLogCategory.DRAWER, e, "Load more operation exception.");
                                }
                                catch (InterruptedException e)
                                {
                                    DpsLog.w(DpsLogCategory.DRAWER, e, "Load more operation interrupted.");
                                }
                                finally
                                {
                                    // Released before the recursive call so that call can claim
                                    // the flag again. After a failure or an interrupt the state is
                                    // not COMPLETED, so paging stops until updateIfNeeded or
                                    // setCollectionContext calls this again.
                                    _isLoadMoreRequested.set(false);
                                    // keep paging until the chunk is complete
                                    if (op.getState() == OperationState.COMPLETED)
                                    {
                                        loadMoreElementsIfNecessary();
                                    }
                                }
                            }
                            else
                            {
                                _isLoadMoreRequested.set(false);
                            }
                        }
                    });
                }
            }
        }
    }

}
