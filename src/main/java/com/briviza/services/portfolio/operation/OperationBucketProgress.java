package com.briviza.services.portfolio.operation;

import java.util.HashMap;
import java.util.Map;

/**
 * Sums up the progress of all operations to come up with a mostly accurate total progress
 */
public class OperationBucketProgress implements OperationProgress {
	/** Maps that keep the last current and max values */
	private final Map<Operation, Long> _currentProgressMap = new HashMap<Operation, Long>();
	private final Map<Operation, Long> _maxProgressMap = new HashMap<Operation, Long>();
	private long _currentProgress = 0;
	private long _maxProgress = 0;
	
	@Override
	public synchronized long getCurrentProgress() {
		return _currentProgress;
	}

	@Override
	public synchronized long getMaxProgress() {
		return _maxProgress;
	}
	
	/**
	 * Method to update the progress
	 */
	public synchronized void updateOperationProgress(Operation<OperationProgress> operation) {
		// The last value is kept per operation and only the difference is added. For example,
		// reports of 40 then 70 raise the total by 40 then 30. A null progress counts as 0.
		Long temp = _currentProgressMap.get(operation);
		OperationProgress opProgress = operation.getProgress();
		Long newProgress = opProgress == null ? 0 : opProgress.getCurrentProgress();
		_currentProgressMap.put(operation, newProgress);
		long progressDelta = newProgress - (temp == null ? 0 : temp);
		_currentProgress += progressDelta;
		
		temp = _maxProgressMap.get(operation);
		final Long maxProgress = opProgress == null ? 0 : opProgress.getMaxProgress();
		_maxProgressMap.put(operation, maxProgress);
		final long maxProgressDelta = maxProgress - (temp == null ? 0 : temp);
		_maxProgress += maxProgressDelta;
	}
	
	@Override
	public synchronized double getProgressPercent() {
		// Returns a fraction, not a percent: 250 of 1000 gives 0.25. A zero max value returns
		// 0, which avoids dividing by zero.
		if (_maxProgress == 0) {
			return 0;
		}
		return ((double) _currentProgress / (double) _maxProgress);
	}
}
