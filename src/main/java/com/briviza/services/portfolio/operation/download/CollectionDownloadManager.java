/*
 * Queues article downloads for one collection and feeds them to a TaskScheduler in order of
 * closeness to the focused article. A request creates one operation per collection element,
 * records it in _pendingArticleTasks and schedules a task. The manager is the scheduler's
 * TaskQueue: add files tasks in _operationTree by viewable index, and poll removes the entry
 * nearest the focus index. Focus changes post a delayed reprioritization that cancels marked tasks
 * and pauses a running task when a nearer one waits. Blockers hold the scheduler paused, and
 * operation state signals drop finished tasks and requeue paused ones.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.collectionview.controller.CollectionScrollPositionManager;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.CollectionScrollPosition;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.download.ArticleDownloadFutureTask.DownloadTaskType;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.TaskQueue;
import com.briviza.services.portfolio.utils.concurrent.TaskScheduler;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class CollectionDownloadManager extends AbstractEntityDownloadManager implements TaskQueue<ArticleDownloadFutureTask> {

	@Inject BackgroundExecutor _executor;
	@Inject OperationFactory _operationFactory;
	@Inject ThreadUtils _threadUtils;
	/**
	 * One task per element, from request until its operation completes, fails or is cancelled.
	 * Repeat requests return the operation stored here, and whether the map is empty drives
	 * setHasPendingDownloads.
	 */
	private final Map<CollectionElement, ArticleDownloadFutureTask> _pendingArticleTasks = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
	/**
	 * Elements marked by cancelDownloadRequest. Their operations are cancelled and their tree
	 * entries removed only on the next reprioritization run.
	 */
	private final Map<CollectionElement, ArticleDownloadFutureTask> _operationTasksToCancel = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
	/**
	 * Queued tasks keyed by viewable index. Each index holds one task, and a sorted map lets the
	 * search step outward from the focus with ceiling, floor and lower lookups.
	 */
	private final TreeMap<Integer, ArticleDownloadFutureTask> _operationTree = new TreeMap<Integer, ArticleDownloadFutureTask>();
	/**
	 * volatile, so a position written by the scroll handler is visible to readers on other threads
	 * without taking a lock.
	 */
	private volatile CollectionScrollPosition _scrollPosition = null;
	/**
	 * Guarded by its own monitor. The scheduler is resumed only while this set is empty.
	 */
	private final Set<Object> _downloadBlockers = new HashSet<Object>();
	private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
		@Override
		public void onDispatch(PropertyChange<CollectionScrollPositionManager> data) {
			// Other property changes are ignored.
			if ("scrollPosition".equals(data.getPropertyName())) {
				final CollectionScrollPosition oldPosition = (CollectionScrollPosition) data.getOldValue();
				_scrollPosition = (CollectionScrollPosition) data.getNewValue();
					//only reprioritize if the item in focus has actually changed.
				if (oldPosition.getFocusIndex() != _scrollPosition.getFocusIndex())
					_threadUtils.postOnUiThread(_reprioritizeRunnable, 400, true);
			}
		}
	};
	/**
	 * Posted to the UI thread with a delay argument of 400, by the scroll handler and by each new
	 * request. It does nothing unless pausing was allowed at construction.
	 */
	private final Runnable _reprioritizeRunnable = new Runnable() {
		@Override
		public void run() {
			if (_allowImmediateReprioritization) {
				//pause the scheduler so we cannot start more tasks from the queue
				_downloadScheduler.pause();

				//First remove all tasks that were marked for cancellation.
				synchronized (CollectionDownloadManager.this) {
					// Each tree entry is removed by the index stored in its request, which
					// updateDownloadPriority keeps in step with the tree key.
					for (ArticleDownloadFutureTask task : _operationTasksToCancel.values()) {
						DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling article operation list task after dwell %s", task.request.article);
						task.request.operation.cancel();
						_operationTree.remove(task.request.viewableIndex);
					}
					_operationTasksToCancel.clear();
				}

				//pause any running task that we will replace.
				final Set<ArticleDownloadFutureTask> runningTasks = _downloadScheduler.getRunningTasks();
				final Map.Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry();
				final ArticleDownloadFutureTask topTask = startEntry != null ? startEntry.getValue() : null;

				// There is nothing to compare when the queue is empty or no task is running.
				if (topTask != null && !runningTasks.isEmpty()) {
					//now we check if the newest highest priority task is really the next get operation.
					if (isTaskHigherPriority(topTask, runningTasks)) {
						DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Clearing download task queue so we can reprioritize. We will pause the currently running operation.");
						// The running tasks are taken off the scheduler before their operations
						// are paused. The PAUSED state handler then cancels each future and
						// schedules a clone, so the paused article competes by distance again.
						_downloadScheduler.clearRunningTasks();
						for (ArticleDownloadFutureTask task : runningTasks) {
							task.request.operation.pause();
						}
					} else {
						DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Not reprioritizing download operations. Highest priority task did not change.");
					}
				} else {
					DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Not reprioritizing download operations. Nothing to reprioritize.");
				}
				// Resume only if no blocker arrived in the meantime; otherwise
				// removeDownloadBlocker resumes once the last one goes.
				synchronized (_downloadBlockers) {
					if (_downloadBlockers.isEmpty()) {
						_downloadScheduler.resume();
					}
				}
			}
		}
	};
	private final Collection _collection;
	private final boolean _allowImmediateReprioritization;
	private final TaskScheduler<ArticleDownloadFutureTask> _downloadScheduler;
	private final CollectionScrollPositionManager _scrollPositionManager;

	/**
	 * allowOperationPause enables the reprioritize runnable. With a null positionManager, the
	 * scroll position is fixed from the leading chunk, and both scroll updates and
	 * updateDownloadPriority are disabled.
	 */
	public CollectionDownloadManager(Collection collection, boolean allowOperationPause, CollectionScrollPositionManager positionManager, SignalFactory signalFactory) {
		super(signalFactory);
		// Injection must come first, because the scheduler below is built with the injected
		// _executor, which is null before this call.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_collection = collection;
		_allowImmediateReprioritization = allowOperationPause;
		// Passing this makes the manager the scheduler's queue, so scheduled tasks go through add
		// and are handed out by poll.
		_downloadScheduler = new TaskScheduler<ArticleDownloadFutureTask>(_executor, this, 1);
		_scrollPositionManager = positionManager;

		if (_scrollPositionManager != null) {
			_scrollPosition = positionManager.getScrollPosition();
			_scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
		} else {
			final ISignalingPagedChunk leadingChunk = _collection.getChunks().getLeadingChunk();
			LinkedList<CollectionElement> viewableElements = leadingChunk.getViewableElements();

			String focusId = null;
			if (!viewableElements.isEmpty()) {
				focusId = viewableElements.getFirst().getContentElement().getName();
			}

			// This position never changes for the manager's life, since no handler is registered
			// to replace it. focusId stays null when the leading chunk has no viewable elements.
			_scrollPosition = new CollectionScrollPosition(0, 0, 0, focusId, leadingChunk, viewableElements);
		}
	}

	@Override
	public void addDownloadBlocker(Object blocker, boolean cancelActiveOperations) {
		synchronized (_downloadBlockers) {
			if (_downloadBlockers.isEmpty()) {
				if (_scrollPositionManager != null)
					_scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);

				_downloadScheduler.pause();
			}
			_downloadBlockers.add(blocker);
		}

		// The cancels happen outside the blocker lock.
		if (cancelActiveOperations) {
			final Set<ArticleDownloadFutureTask> tasks = _downloadScheduler.getRunningTasks();
			_downloadScheduler.clearRunningTasks();
			for (ArticleDownloadFutureTask task : tasks) {
				task.request.operation.cancel();
			}
		}
	}

	@Override
	public void removeDownloadBlocker(Object blocker) {
		synchronized (_downloadBlockers) {
			_downloadBlockers.remove(blocker);
			if (_downloadBlockers.isEmpty()) {
				if (_scrollPositionManager != null)
					_scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);

				_downloadScheduler.resume();
			}
		}
	}

	@Override
	Entity getEntity() {
		return _collection;
	}

	/**
	 * Called after each put into or removal from _pendingArticleTasks.
	 */
	private synchronized void updateHasPendingDownloads() {
		setHasPendingDownloads(!_pendingArticleTasks.isEmpty());
	}

	@Override
	public synchronized boolean add(ArticleDownloadFutureTask task) {
		final ArticleDownloadRequest request = task.request;
		DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Adding download for article:%s", request.article.getId());
		_operationTree.put(request.viewableIndex, task);
		return true;
	}

	/**
	 * Recomputes each queued task's index from the manager's current position by article name,
	 * with the scheduler paused during the rebuild. It returns early when there is no manager,
	 * since there is no live position to read.
	 */
	public synchronized void updateDownloadPriority() {
		if (_scrollPositionManager == null) {
			DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Not re-indexing download priorities. Scroll position manager is null.");
			return;
		}

		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Re-indexing download priorities");
		_downloadScheduler.pause();
		// Iterating a clone lets _operationTree be rebuilt in the same pass. Articles that now map
		// to the same index keep only the last one queued; the others are cancelled.
		final TreeMap<Integer, ArticleDownloadFutureTask> operationTreeToUpdate = (TreeMap<Integer, ArticleDownloadFutureTask>)_operationTree.clone();
		_operationTree.clear();
		final CollectionScrollPosition scrollPosition = _scrollPositionManager.getScrollPosition();
		int viewableIndex;
		// Entries are visited in ascending old index. Example: if tasks at 3 and 5 both now map to
		// 4, the task from 3 is put first and then displaced by the one from 5, and the task from
		// 3 is cancelled.
		for (Map.Entry<Integer, ArticleDownloadFutureTask> entry : operationTreeToUpdate.entrySet()) {
			final ArticleDownloadFutureTask value = entry.getValue();
			String articleName = value.request.article.getName();
			viewableIndex = scrollPosition.getViewablePosition(articleName);
			DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Updating download viewable index from %d to %d for article %s", value.request.viewableIndex, viewableIndex, articleName);
			value.request.viewableIndex = viewableIndex;
			final ArticleDownloadFutureTask displaced = _operationTree.put(viewableIndex, value);
			// A displaced task would never run: cancelling it ends its operation, which frees its
			// element so that a later request makes a new one.
			if (displaced != null) {
				displaced.request.operation.cancel();
			}
		}
		synchronized (_downloadBlockers) {
			if (_downloadBlockers.isEmpty())
				_downloadScheduler.resume();
		}
	}

	/**
	 * Registers itself as a blocker and cancels running tasks, then empties the queue and cancels
	 * every pending operation. This blocker is never removed here, so the manager stays paused
	 * with its scroll handler detached.
	 */
	public void purgeAndDestroy() {
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Purging article download queue.");
		addDownloadBlocker(this, true);

		synchronized(this) {
			_operationTree.clear();
			_operationTasksToCancel.clear();
			// Iterating a ConcurrentHashMap tolerates state handlers removing entries while the
			// loop runs.
			for (ArticleDownloadFutureTask task : _pendingArticleTasks.values()) {
				task.request.operation.cancel();
			}
		}
	}

	@Override
	public synchronized ArticleDownloadFutureTask poll() {
		final Map.Entry<Integer, ArticleDownloadFutureTask> entry = getHighestPriorityEntry();
		final ArticleDownloadFutureTask task;
		if (entry == null) {
			DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Start entry was null. No items remaining to download.");
			task = null;
		} else {
			task = entry.getValue();
			DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Next task article:%s, type:%s, index:%d", task.request.article.getId(), task.request.type, entry.getKey());
			_operationTree.remove(entry.getKey());
		}
		return task;
	}

	/**
	 * True if the candidate beats at least one running task: it is strictly closer to the focus,
	 * or equally close with a lower DownloadTaskType ordinal. For example, with focus 10, a
	 * candidate at 12 and a running task at 7, the distances are 2 and 3, so the result is true.
	 */
	private boolean isTaskHigherPriority(ArticleDownloadFutureTask newHighestPriorityTask, final Set<ArticleDownloadFutureTask> runningTasks) {
		boolean higherPriority = false;	//true as soon as any running task is farther away or of a lower-priority type.
		final int distance = getTaskDistance(newHighestPriorityTask);

		for (ArticleDownloadFutureTask runningTask : runningTasks) {
			int runningTaskDistance = getTaskDistance(runningTask);
			if ((distance < runningTaskDistance)
					|| (distance == runningTaskDistance
							&& newHighestPriorityTask.request.type.ordinal() < runningTask.request.type.ordinal()))
			{
				higherPriority = true;
				break;
			}
		}
		return higherPriority;
	}

	private int getTaskDistance(ArticleDownloadFutureTask runningTask) {
		// The distance is absolute, so indices on either side of the focus compare alike. It reads
		// _scrollPosition, not the manager's position.
		final int distance = Math.abs(_scrollPosition.getFocusIndex() - runningTask.request.viewableIndex);
		return distance;
	}

	/**
	 * Starts at the key nearest the focus and takes it as the right candidate, with the next lower
	 * key as the left candidate. The ARTICLE case ends each side after one entry, and any other
	 * type throws. Example: with focus 5 and keys {2,4,7}, the start is 4 (distance 1 against 2
	 * for key 7), left is 2, the distances are 1 and 3, and 4 is returned.
	 */
	private synchronized Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry() {
		final int articleFocusIndex = _scrollPosition.getFocusIndex();
		final Map.Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry(_operationTree, articleFocusIndex);
		if (startEntry != null) {
			final int startIndex = startEntry.getKey();

			DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "getHighestPriorityEntry focusIndex:%d:, startIndex:%d", articleFocusIndex, startIndex);

			Map.Entry<Integer, ArticleDownloadFutureTask> right = startEntry;
			Map.Entry<Integer, ArticleDownloadFutureTask> left = _operationTree.lowerEntry(startIndex);
			int distanceRight = Integer.MAX_VALUE, distanceLeft = Integer.MAX_VALUE;
			Map.Entry<Integer, ArticleDownloadFutureTask> nearestRight = null, nearestLeft = null;
			// right is never null here; left is null when the start entry holds the lowest key.
			boolean doneSearchingRight = right == null, doneSearchingLeft = left == null;

			while(!doneSearchingRight || !doneSearchingLeft) {
				DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "doneSearchingRight:%b, nearestRight:%s, right:%s, doneSearchingLeft:%b, nearestLeft:%s, left:%s", doneSearchingRight, nearestRight, right, doneSearchingLeft, nearestLeft, left);
				if (!doneSearchingRight) {
					int articleDistance;
					final DownloadTaskType taskType = right.getValue().request.type;
					switch (taskType) {
						case ARTICLE:
							articleDistance = Math.abs(right.getKey() - articleFocusIndex);
							if (articleDistance <= distanceRight) {
								distanceRight = articleDistance;
								nearestRight = right;
							}
							doneSearchingRight = true;
							DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Right type was an article download. articleDistance:%d", articleDistance);
							break;
						default:
							throw new IllegalStateException("Unhandled task type: " + taskType);
					}
				}
				if (!doneSearchingLeft) {
					int articleDistance;

					final DownloadTaskType taskType = left.getValue().request.type;
					switch (taskType) {
						case ARTICLE:
							articleDistance = Math.abs(left.getKey() - articleFocusIndex);
							if (articleDistance <= distanceLeft) {
								distanceLeft = articleDistance;
								nearestLeft = left;
							}
							doneSearchingLeft = true;
							DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Left type was an article download. articleDistance:%d", articleDistance);
							break;
						default:
							throw new IllegalStateException("Unhandled task type: " + taskType);
					}
				}
			}

			if (nearestRight != null && nearestLeft != null) {
				// A tie is possible when the start was a ceiling. Example: with focus 5 and keys
				// {3,7}, the start is 7 and left is 3, both at distance 2. The lower type ordinal
				// then wins, and right wins if the ordinals are equal too.
				if (distanceRight == distanceLeft) {
					if (nearestRight.getValue().request.type.ordinal() <= nearestLeft.getValue().request.type.ordinal())
						return nearestRight;
					else
						return nearestLeft;
				} else if ( distanceRight < distanceLeft) {
					return nearestRight;
				} else {
					return nearestLeft;
				}
			} else if (nearestRight != null) {
				return nearestRight;
			} else if (nearestLeft != null) {
				return nearestLeft;
			} else
				throw new IllegalStateException("If we have a starting entry, we should always have a task to return. Otherwise, the download operation tree should be empty.");
		} else {
			return null;
		}
	}

	/**
	 * Returns the key nearest the index, with ties going to the ceiling. An exact match is both
	 * ceiling and floor, so diff is 0 and it is returned. Example: with index 5 and keys {3,7},
	 * both are at distance 2 and 7 is returned.
	 */
	private Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry(TreeMap<Integer, ArticleDownloadFutureTask> tree, int index) {
		Map.Entry<Integer, ArticleDownloadFutureTask> right = tree.ceilingEntry(index);
		Map.Entry<Integer, ArticleDownloadFutureTask> left = tree.floorEntry(index);

		if (right != null && left != null) {
			final int rv = Math.abs(right.getKey() - index);
			final int lv = Math.abs(left.getKey() - index);
			final int diff = rv - lv;
			//if both are equidistant, prefer going right.
			return diff <= 0 ? right : left;
		}

		return right != null ? right : (left != null ? left : null);
	}

	/**
	 * Requests a download for the given article. If an operation is already pending for the collection element, it is
	 * returned instead of creating a new one.
	 */
	public Operation requestArticleDownload(final Collection collection, final CollectionElement collectionElement, final Article article, final int viewableIndex, final boolean checkForUpdate) {
		// Negative indices are rejected before any operation is created.
		if (viewableIndex < 0)
			throw new IllegalArgumentException("Viewable index was " + viewableIndex + " for article " + article.getName());

		//Article download requests guarantee an operation will be returned, and that operation may be new or an existing instance.
		Operation<OperationProgress> operation = getPendingOperation(collectionElement);
		if (operation == null) {
			DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Requested download and parse for index: %d, article: %s", viewableIndex, article.getId());
			final Operation<OperationProgress> newOperation;
			if (checkForUpdate) {
				newOperation = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(collection, collectionElement, article, false);
			} else {
				newOperation = _operationFactory.createDynamicContentDownloadAndParseOperationBucket(article, collectionElement, false);
			}

			final ArticleDownloadRequest request = new ArticleDownloadRequest(DownloadTaskType.ARTICLE, collectionElement, article, viewableIndex, newOperation);
			final ArticleDownloadFutureTask task = ArticleDownloadFutureTask.create(request);

			// The handler is attached before the task is published, so no state change is missed.
			// Terminal states drop the element's pending entry and its own tree entry. PAUSED, as
			// set by the reprioritize runnable, cancels the future and schedules a clone so the
			// article is queued again.
			final Signal.Handler<Operation<OperationProgress>> stateChangedHandler = new Signal.Handler<Operation<OperationProgress>>() {
				@Override
				public void onDispatch(Operation<OperationProgress> data) {
					switch (data.getState()) {
						case COMPLETED:
						case FAILED:
						case CANCELLED:
							synchronized (CollectionDownloadManager.this) {
								_pendingArticleTasks.remove(collectionElement);
								// Only this request's own entry goes: another task may hold its index now.
								final ArticleDownloadFutureTask queued = _operationTree.get(request.viewableIndex);
								if (queued != null && queued.request == request) {
									_operationTree.remove(request.viewableIndex);
								}
								updateHasPendingDownloads();
							}
							break;
						case PAUSED:
							DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Download operation was paused for article: %s", article.getId());
							//reschedule the task to cover for the cancelled task.
							task.cancel(true);
							_downloadScheduler.schedule(task.clone());
							break;
						default: break;
					}
				}
			};

			request.setStateChangedHandler(stateChangedHandler);
			newOperation.getStateChangeSignal().add(stateChangedHandler);

			//Note: We use a combination of synchronized statements. This one protects checking for a pending instance, and
			//a more general one protects other areas in this class.
			synchronized (this) {
				// Rechecked under the lock because another thread may have registered this element
				// since the unlocked check. The loser cancels its unused operation and returns the
				// winner's.
				operation = getPendingOperation(collectionElement);
				if (operation == null) {
					_pendingArticleTasks.put(collectionElement, task);
					operation = task.request.operation;
					updateHasPendingDownloads();
				} else {
					newOperation.cancel();
					return operation;
				}
			}

			// The post lets a new, nearer request preempt a running download once reprioritization
			// runs.
			_downloadScheduler.schedule(task);
			_threadUtils.postOnUiThread(_reprioritizeRunnable, 400, true);
		} 
		return operation;
	}
	
	/**
	 * Returns null when the element has no pending task, which is also the case after its
	 * operation completed, failed or was cancelled.
	 */
	private synchronized Operation<OperationProgress> getPendingOperation(final CollectionElement collectionElement) {
		return _pendingArticleTasks.containsKey(collectionElement) ? _pendingArticleTasks.get(collectionElement).request.operation : null;
	}

	/**
	 * Only marks the element. The cancel itself waits for the reprioritize runnable, which acts
	 * only when immediate reprioritization is allowed. Repeated calls overwrite the same entry.
	 */
	public synchronized void cancelDownloadRequest(final CollectionElement collectionElement) {
		final ArticleDownloadFutureTask task = _pendingArticleTasks.get(collectionElement);
		if (task != null && task.request.type == DownloadTaskType.ARTICLE)
			_operationTasksToCancel.put(collectionElement, _pendingArticleTasks.get(collectionElement));
	}
}
