package com.briviza.services.portfolio.collectionview.controller;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.ChunkElementsAddedData;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.CollectionScrollPosition;
import com.briviza.services.portfolio.model.IChunkList;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the scroll position for a collection element.
 */
public class CollectionScrollPositionManager {
    /**
     * Flag used to determine if the application is currently in the process of a rotation.
     */
    public static boolean IS_ROTATING = false;

    /**
     * Enumeration describing the various modes a scroll position manager can be in.
     */
    public enum ScrollPositionManagerMode {
        /**
         * Indicates the scroll pos is tracked by pieces of the application that represent collections.
         */
        COLLECTION_FRAGMENT,
        /**
         * Indicates the scroll pos is tracked by pinned pieces of the application.
         */
        PINNING
    }

    /**
     * The element the scroll position manager is tracking. Must be a Collection.
     */
    private final CollectionElement _collectionElement;

    /**
     * The mode the scroll position manager is operating in.
     */
    private final ScrollPositionManagerMode _managerMode;

    /**
     * The signal that is dispatched when the scroll position is changed.
     */
    private final SignalFactory.SignalImpl<PropertyChange<CollectionScrollPositionManager>> _scrollChangedSignal;

    /**
     * Place holder for the scroll position data.
     */
    private CollectionScrollPosition _scrollPosition = null;

    /**
     * Handler called when two chunks are merged. We remove the elements added handler from the old chunk and add it
     * to the new one.
     */
    private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
        // Keeps the elements-added subscription on the chunk that replaced the tracked one in a
        // merge. Chunks are compared by reference, so only a merge of the exact chunk instance
        // held by the current position moves the handler. _scrollPosition is moved onto the new
        // chunk, keeping its indices and viewable elements.
        @Override
        public void onDispatch(PropertyChange<IChunkList> data) {
            // Obtain references to the old and new chunk.
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) data.getOldValue();
            // Both values are cast, so a chunk list that dispatches chunks other than
            // ISignalingPagedChunk throws ClassCastException.
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk) data.getNewValue();

            // Attempt to access and update the current scroll position in a synchronized blocked.
            synchronized (CollectionScrollPositionManager.this) {
                // Obtain a reference to the old scroll position.
                CollectionScrollPosition oldPos = _scrollPosition;

                // Only if the old chunk is the chunk of the current scroll position things need to happen.
                if (oldPos.getChunk() == oldChunk) {
                    // Remove the element added handler from the old chunk.
                    oldPos.getChunk().getElementsAddedSignal().remove(_elementsAddedHandler);

                    // Readd the element added handler to the new chunk.
                    newChunk.getElementsAddedSignal().add(_elementsAddedHandler);

                    // Point the stored scroll position at the new chunk.
                    _scrollPosition = new CollectionScrollPosition(oldPos.getLeftIndex(), oldPos.getRightIndex(), oldPos.getFocusIndex(), oldPos.getFocusEntityName(), newChunk, oldPos.getViewableElements());
                }
            }
        }
    };

    /**
     * Handler called when the chunk that the scroll position manager is tracking has elements added.
     */
    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
        // Rebuilds the position from a fresh copy of the chunk's viewable elements and keeps the
        // focus element by name. It dispatches on every addition, even when the rebuilt position
        // equals the old one.
        @Override
        public void onDispatch(ChunkElementsAddedData data) {
            // Store a reference to the old scroll position.
            CollectionScrollPosition oldPos = null;
            CollectionScrollPosition newPos = null;

            synchronized (CollectionScrollPositionManager.this) {
                // Obtain a reference to the old scroll position.
                oldPos = _scrollPosition;

                // Update the scroll position, using the old scroll position as a basis for the new position.
                _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(oldPos, data.chunk, new ArrayList<CollectionElement>(data.chunk.getViewableElements()));
                newPos = _scrollPosition;
            }

            // Logging and dispatch run after the synchronized block, so listeners are not called
            // while the lock is held.
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Elements added to the chunk. Updating scroll position from %s <<< TO >>> %s.", oldPos, newPos);
            // Dispatch a property change signal indicating the scroll position has changed.
            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(CollectionScrollPositionManager.this, "scrollPosition", oldPos, newPos, new NavigationController.ScrollDescriptor(CollectionScrollPositionManager.this, false)));
        }
    };

    /**
     * Handler called when a scroll position changed event happens to the collection element.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _scrollPositionChangeHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        // This handler is only subscribed in PINNING mode. There the position flows from the
        // collection element into this manager, never the other way. Each scrollPosition change in
        // the batch dispatches its own signal.
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> data) {
            // Iterate over all of the changes that have happened.
            for (PropertyChange<CollectionElement> change : data) {
                // Do nothing if the event isn't a scroll property change event.
                if (!"scrollPosition".equals(change.getPropertyName())) {
                    // Changes to other properties in the same batch are skipped.
                    continue;
                }

                // Store off references to the new and old scroll positions.
                CollectionScrollPosition oldpos = null;
                // The new value is cast, and a null value throws NullPointerException at the check
                // below.
                CollectionScrollPosition newpos = (CollectionScrollPosition) change.getNewValue();

                // Stop processing if there's no viewable elements in the new scroll position.
                if (newpos.getViewableElements() == null) {
                    // This is break, not continue: a position without viewable elements ends the
                    // whole batch, including any later scrollPosition changes in it.
                    break;
                }

                // In a synchronized block, store off the old scroll position then update the member with the new position.
                synchronized (CollectionScrollPositionManager.this) {
                    // The swap happens under the instance lock, and the dispatch below runs
                    // outside it.
                    oldpos = _scrollPosition;
                    _scrollPosition = newpos;
                }

                // Dispatch the changed signal. Passing this as the source and providing scroll descriptor indicating a scroll changed that didn't come from the scroll controller.
                _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(CollectionScrollPositionManager.this, "scrollPosition", oldpos, newpos, new NavigationController.ScrollDescriptor(CollectionScrollPositionManager.this, false)));
            }
        }
    };

    /**
     * Constructor for a CollectionScrollPositionManager.
     * @param collectionElement The collection element that is the parent of this manager.
     * @param collection The collection the scroll position manager will be controlling a scroll position for.
     * @param managerMode The mode the scroll position manager will operate under.
     * @param signalFactory The signal factory to use when generating signals.
     * @param isDirectOpenTo Whether the stored focus element is kept for collections that open to the content view.
     */
    public CollectionScrollPositionManager(CollectionElement collectionElement, Collection collection, ScrollPositionManagerMode managerMode, SignalFactory signalFactory, boolean isDirectOpenTo) {
        // Store away the collection element and manager mode.
        _collectionElement = collectionElement;
        // The mode is fixed for the manager's lifetime. It decides whether the setters throw, and
        // whether the constructor subscribes to the element or writes back to it.
        _managerMode = managerMode;

        // Create our scroll changed signal....
        _scrollChangedSignal = signalFactory.createSignal();

        // Obtain access to our chunk list.
        IChunkList list = collection.getChunks();

        // Subscribe to changes with the chunk list so we know when our chunks our merged.
        list.getChunkMergedSignal().add(_chunkMergedHandler);

        // Place holder scroll position information.
        ISignalingPagedChunk chunk = null;
        // A null chunk after the search means no element matched contentId, and triggers the
        // fallback to the leading chunk.
        ArrayList<CollectionElement> viewableElementList = null;
        // The index is relative to one chunk's viewable list, not to the whole collection. It
        // stays 0 when nothing matches.
        int selectedSubIndex = 0;
        String contentId = null;

        // If the current scroll position is an instance of collection scroll position, we need to extract the focus id to
        // potentially restore to.
        if (_collectionElement.getScrollPosition() instanceof CollectionScrollPosition) {
            // Extract the focus element id.
            contentId = ((CollectionScrollPosition) _collectionElement.getScrollPosition()).getFocusEntityName();
        }

        // Do stuff specific to whether or not we have a collection.
        if (_managerMode == ScrollPositionManagerMode.COLLECTION_FRAGMENT) {
            // Reset the positions when the reading position is reset or the element has no parent collection.
            if (Collection.ReadingPosition.RESET.equals(collection.getReadingPosition()) || _collectionElement.getCollection() == null) {
                // If we aren't rotating, then loop through all the elements and reset their scroll position.
                if (!IS_ROTATING) {
                    // Resets the positions of every element in every chunk of this collection, not
                    // only the tracked one.
                    for (ISignalingPagedChunk ckn : list.getChunks()) {
                        for (CollectionElement ce : ckn.getElementsClone()) {
                            ce.resetScrollPosition();
                        }
                    }
                }
                // We are rotating, simply reset the flag and continue...
                else {
                    // IS_ROTATING is static and shared by all managers. The first manager to reach
                    // this branch consumes it, so later managers reset positions again.
                    IS_ROTATING = false;
                }

                // If we aren't the top level collection then null out the content name. By having the name null out, we will
                // reset to the beginning of the collection.
                if (!collectionElement.isTopLevelCollection()) {
                    // Extract the collection we belong to and see if we need to do any additional processing to determine
                    // our scroll position.
                    Collection parentCollection = collection;

                    // If the collection is defined to open to the content view, then reset the content name.
                    if (parentCollection != null && (parentCollection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW && !isDirectOpenTo)) {
                        // Reset the content name to null so we open at the beginning of the subcollection.
                        contentId = null;
                    }
                }
            }
        }

        // If we have a valid content name or subcollection elemement, loop through the viewable elements of every chunk in the chunk list and attempt to resolve
        // the content name to an item in a viewable elements list and take note of the chunk that it was found in.
        if (contentId != null) {
            // Loop over every chunk in the chunk list.
            for (ISignalingPagedChunk ckn : list.getChunks()) {
                // Extract a list of viewable elements from the chunk.
                ArrayList<CollectionElement> listElementList = new ArrayList<CollectionElement>(ckn.getViewableElements());

                // Loop over the list of viewable elements and see if one of their element names matches the content name of our last scroll position.
                for (int index = 0; index < listElementList.size(); ++index) {
                    // Perform the check on the name of the content element.
                    if (contentId.equals(listElementList.get(index).getContentElement().getName())) {
                        // We found the element!
                        selectedSubIndex = index;
                        // The first chunk with a match wins, and equal names in later chunks are
                        // ignored.
                        chunk = ckn;
                        viewableElementList = listElementList;
                        // Exits only the inner loop, and the check below ends the outer one.
                        break;
                    }
                }

                if (chunk != null) {
                    // We found the chunk of the selected sub index, break out of the loop;
                    break;
                }
            }
        }

        // If we couldn't find a chunk containing an element with a name matching the selected sub collection id,
        // we're going to be pointing to the leading chunk of the collection.
        if (chunk == null) {
            // Reached when contentId is null, was cleared above, or names no viewable element in
            // any chunk.
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Setting scroll position to beginning for content name %s and collection %s", contentId, collection.getId());
            // The leading chunk must be non-null, or the calls below throw NullPointerException.
            chunk = collection.getLeadingChunk();
            // This copy is a snapshot. The elements-added handler is attached before the size
            // check further down, so elements added after the copy are caught either by that check
            // or by the handler.
            viewableElementList = new ArrayList<CollectionElement>(chunk.getViewableElements());
            // For an empty leading chunk, contentId stays as it was: null, or a name that was not
            // found. The index stays 0.
            if (chunk.currentViewableSize() > 0) {
                // Naming the first element gives later re-anchoring a focus name to search for.
                // Without one it would reset to 0.
                contentId = chunk.getViewableElement(0).getContentElement().getName();
            }
        }

        // Attach the elements added handler to the chunk this scroll position manager is tracking.
        chunk.getElementsAddedSignal().add(_elementsAddedHandler);

        // Store away the scroll position.
        _scrollPosition = new CollectionScrollPosition(selectedSubIndex, selectedSubIndex, selectedSubIndex, contentId, chunk, viewableElementList);

        // Check to see if we have more viewable elements available then when we initially created the scroll position.
        if (chunk.getViewableElements().size() > viewableElementList.size()) {
            // Get the updated scroll position keeping the same focus element.
            _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(_scrollPosition, chunk, new ArrayList<CollectionElement>(chunk.getViewableElements()));
        }

        // In PINNING mode the collection element is the source, so the manager only listens.
        // Otherwise the manager is the source, and it writes its position to the element and
        // persists it.
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            // Subscribe to changes to the collection element we are tracking.
            _collectionElement.getChangedSignal().add(_scrollPositionChangeHandler);
        } else {
            // Write back the scroll position information on the collection element.
            _collectionElement.setScrollPosition(_scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
            _collectionElement.backgroundPersist();
        }
    }

    /**
     * Sets the scroll position. If the new scroll position is different then the old, a scroll changed signal will be dispatched.
     * If forceSignalDispatch is true, a signal will definitely be dispatched. This method cannot be called while in pinned mode.
     * @param scrollPosition New scroll position.
     * @param descriptor Scroll descriptor describing the source and meaning of the scroll position.
     * @param forceSignalDispatch Force the scroll changed signal to dispatch.
     * @param forceSetToNewScrollPosition Force the new scroll position to be stored and the signal to dispatch.
     */
    public void setScrollPosition(CollectionScrollPosition scrollPosition, NavigationController.ScrollDescriptor descriptor, boolean forceSignalDispatch, boolean forceSetToNewScrollPosition) {
        // Every setter rejects PINNING mode, because there the position may only come from the
        // collection element.
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        // Place holder for the scroll positon prior to the setting of the incoming scroll position.
        CollectionScrollPosition oldPosition = null;
        boolean mustDispatchSignal = false;

        // Attempt to set the incoming scroll position in a synchronized block
        synchronized (this) {
            // Store off a reference to the old position.
            oldPosition = _scrollPosition;

            // Viewable lists are compared by reference. A position built on another snapshot is
            // re-anchored by focus name onto the current chunk and list; without a focus name it
            // resets to index 0. Forcing skips the re-anchoring and stores the incoming list as
            // given.
            if (!forceSetToNewScrollPosition && oldPosition.getViewableElements() != scrollPosition.getViewableElements()) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Attempted to set a scroll position using an old set of viewable elements.");

                // Get the updated scroll position keeping the same focus element.
                scrollPosition = getUpdatedScrollPositionWithFocusEntityName(scrollPosition, oldPosition.getChunk(), oldPosition.getViewableElements());
            }

            // What we need to do here is update the selected sub index of our current scroll position. If the scroll positions are different so force the setting of the new
            // scroll position...this can be used when reading position reset occurs....
            if (!oldPosition.equals(scrollPosition) || forceSetToNewScrollPosition) {
                // Only a change of the index window requires a signal dispatch.
                if (!oldPosition.equalsIntervalIndexWindow(scrollPosition)) {
                    // When equalsIntervalIndexWindow reports the same window, the new position is
                    // stored silently unless a force flag is set.
                    mustDispatchSignal = true;
                }

                // Update our local scroll position.
                _scrollPosition = scrollPosition;
            }
        }

        // The element gets the position with a null descriptor, while this manager's listeners get
        // the caller's descriptor. Both calls run outside the lock.
        if (mustDispatchSignal || forceSignalDispatch || forceSetToNewScrollPosition) {
            // Set the scroll position of the collection element.
            _collectionElement.setScrollPosition(scrollPosition, null, forceSignalDispatch);

            // Dispatch the changed signal for the scroll position.
            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this, "scrollPosition", oldPosition, _scrollPosition, descriptor));
        }
    }

    /**
     * Returns the scroll position.
     * @return The scroll position.
     */
    public synchronized CollectionScrollPosition getScrollPosition() {
        // Synchronized so callers see a position written under the same lock by the setters.
        return _scrollPosition;
    }

    /**
    * Set the scroll position to the given content element name. Throws if the scroll position is controlled via pinning.
    * @param entityName The content element name to scroll to.
    */
    void setScrollPosition(String entityName, NavigationController.ScrollDescriptor descriptor) {
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        // Store off place holders for the old and updated scroll position.
        CollectionScrollPosition oldPos = null;
        // newPos stays null if the name is not found.
        CollectionScrollPosition newPos = null;

        // Synchronize access while we are updating the scroll position.
        synchronized (this) {
            // Memoize off the previous scroll position.
            oldPos = _scrollPosition;

            // Figure out the selected subcollection element index.
            int index = oldPos.getViewablePosition(entityName);

            // If we couldn't find a valid index, throw a warning an we leave this method.
            if (index == -1) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to scroll to element. Element not found %s", entityName);
                // An unknown name leaves the position unchanged and sends no signal.
                return;
            }

            // Store the update scroll position.
            _scrollPosition = new CollectionScrollPosition(index, index, index, entityName, oldPos.getChunk(), oldPos.getViewableElements());
            // newPos is always a new object here, so the reference check below always passes. The
            // signal therefore dispatches even if index and name equal the current ones.
            newPos = _scrollPosition;
        }

        // If the scroll position reference changed then dispatch the changed event.
        if (oldPos != newPos) {
            // Update the scroll position of the collection element.
            _collectionElement.setScrollPosition(newPos, null, false);

            // Dispatch the property changed signal for the position that just changed.
            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this, "scrollPosition", oldPos, newPos, descriptor));
        }
    }

    /**
     * Sets the scroll position to the given element. If the element has a valid name, it will be resolved by calling the
     * setScrollPosition(<name>) method, otherwise it will scroll to the index of the element.
     * @param element Collection element to scroll to.
     */
    public void setScrollPosition(CollectionElement element, NavigationController.ScrollDescriptor descriptor, boolean forceSignal) {
        // A null name goes through the index path, and the index is used directly against the
        // current viewable list. A named element goes through the by-name path.
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        {
            // Extract the name of the content element to see if we can call the by name version of this method or if we will have to
            // use this method by index.
            String name = element.getContentElement().getName();

            // If the name is null, then we will be scrolling by index, otherwise we will forward to the by name method.
            if (name == null) {
                // Extract the index of the element to scroll to.
                int index = element.getIndex();

                // Store off a place holder for the updated scroll position.
                CollectionScrollPosition pos = null;

                // Synchronize access while we are updating the scroll position.
                synchronized (this) {
                    // Memoize off the previous scroll position.
                    CollectionScrollPosition oldPos = _scrollPosition;

                    // Update the scroll position.
                    pos = new CollectionScrollPosition(index, index, index, null, oldPos.getChunk(), oldPos.getViewableElements());
                }

                // Call set scroll position providing the "tweaked" position.
                setScrollPosition(pos, descriptor, forceSignal, false);
            } else {
                // forceSignal is not passed to the by-name path.
                setScrollPosition(name, descriptor);
            }
        }
    }

    /**
    * Returns the signal that is triggered when an entities position changes.
    * @return The position's property changed signal.
    */
    public Signal<PropertyChange<CollectionScrollPositionManager>> getPositionChangedSignal() {
        return _scrollChangedSignal;
    }

    /**
     * Returns the updated scroll position for the new viewable elements, keeping the same focus element.
     */
    protected CollectionScrollPosition getUpdatedScrollPositionWithFocusEntityName(CollectionScrollPosition inputScrollPosition, ISignalingPagedChunk chunk, List<CollectionElement> ceList) {
        // Example: left 3, focus 5, right 8 gives offsets 2 and 3. If the focus element is now at
        // 10, the result is left 8, focus 10, right 13. The window is shifted, not clamped, so
        // focus found at 1 gives left -1.
        CollectionScrollPosition scrollPosition = null;
        String originalFocusEntityName = inputScrollPosition.getFocusEntityName();

        // If we don't have a focus entity name, we are going to give the user back an updated scroll position that
        // has the left, right and focus position all set to 0. This will take the user to the top of the list.
        if (originalFocusEntityName == null) {
            // With no focus name the position resets to 0 and the name stays null. Every later
            // re-anchoring of it will also reset.
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Previous scroll position did not contain a content element id. Resetting scroll position.");
            scrollPosition = new CollectionScrollPosition(0, 0, 0, null, chunk, ceList);
        } else {
            // Attempt to find the original element.
            int viewablePos = getViewablePosition(originalFocusEntityName, ceList);

            // -1 from getViewablePosition means the name is not in the new list.
            if (viewablePos < 0 || viewablePos >= ceList.size()) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Viewable position is outside the bounds of the chunk. Resetting scroll position.");
                viewablePos = 0;
                // The reset drops the focus name, so this position cannot be re-anchored by name
                // later.
                scrollPosition = new CollectionScrollPosition(0, 0, viewablePos, null, chunk, ceList);
            } else {
                // If we were able to find the element with the original focus entity name, it might not be at the same location as before. Ensure we continue
                // to display the element the user originally focused by looking at the offsets before and calculating the new scroll position...
                int leftOffset = inputScrollPosition.getFocusIndex() - inputScrollPosition.getLeftIndex();
                int rightOffset = inputScrollPosition.getRightIndex() - inputScrollPosition.getFocusIndex();

                // Now we know the location of the item in the new chunk, we need to return the left and right indices keeping the same focus position...
                scrollPosition = new CollectionScrollPosition(viewablePos - leftOffset, viewablePos + rightOffset, viewablePos, inputScrollPosition.getFocusEntityName(), chunk, ceList);
            }
        }

        return scrollPosition;
    }

    /**
    * Returns the index of the given content element name, or -1 if there isn't one.
    * @param entityName The name of the content element.
    */
    protected int getViewablePosition(String entityName, List<CollectionElement> viewableElements) {
        // Search the list and find the index of the element with the requested name.
        int pos = 0;

        // The first match wins. Elements without a name never match. A null entityName never
        // matches.
        for (CollectionElement ce : viewableElements) {
            // Compare the name of the element passed in with that of the current element. If we found a match, return its position.
            if (entityName != null && entityName.equals(ce.getContentElement().getName())) {
                return pos;
            } else {
                // Increment the position indicator.
                ++pos;
            }
        }

        // We didn't find the element.
        return -1;
    }

    /**
     * Called when the controller owning the scroll position manager is going down. Performs important cleanup opertaions.
     */
    public synchronized void onDestroy() {
        ((Collection)_collectionElement.getContentElement()).getChunks().getChunkMergedSignal().remove(_chunkMergedHandler);
        // Removes the subscriptions made in the constructor. The content element must be a
        // Collection, or the cast throws.
        _scrollPosition.getChunk().getElementsAddedSignal().remove(_elementsAddedHandler);
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            _collectionElement.getChangedSignal().remove(_scrollPositionChangeHandler);
        }
    }
}
