/*
 * Refreshes a layout and, as its dependency step, saves every card template listed in the
 * descriptor's cardTemplates link. Shell templates are refreshed in parallel on the background
 * executor. A latch sized to the template count makes the calling thread wait for all of them, and
 * any failure recorded by a background task is thrown afterwards, which aborts the layout update.
 */
package com.briviza.services.portfolio.operation.refresh;

import com.briviza.services.portfolio.model.CardTemplate;
import com.briviza.services.portfolio.model.Layout;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.vo.CardTemplateDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.model.vo.LayoutDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.exceptions.OperationException;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class LayoutRefreshOperation extends EntityRefreshOperation
{
	@Inject EntityFactory _entityFactory;

	/**
	 * Written by background refresh tasks and read only after latch.await returns; the latch gives
	 * the needed memory visibility. If several tasks fail, the last write wins.
	 */
	private Exception _exception;

	@Inject BackgroundExecutor _executor;

	private final Layout _layout;

	public LayoutRefreshOperation(final Layout entity)
	{
		super(entity);
		_layout = entity;
	}

	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
		final LayoutDescriptor layoutDescriptor = (LayoutDescriptor)newDesc;
		// A layout without a cardTemplates link skips template handling entirely.
		final LinkDescriptor ld = layoutDescriptor.links.get("cardTemplates");
		if (ld != null)
		{
			final List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>)ld.otherData.get("cardTemplates");
			// The count equals the list size, and each template counts down exactly once, either
			// inline or in its task's finally block. For example, with 3 templates of which 1 is a
			// shell, two countdowns happen here and one in the task, so await returns after that
			// task ends.
			final CountDownLatch latch = new CountDownLatch(cardTemplateDescriptors.size());
			for (final CardTemplateDescriptor cardTemplateDescriptor : cardTemplateDescriptors)
			{
				final CardTemplate cardTemplate = _entityFactory.getOrCreateCardTemplate(cardTemplateDescriptor);
				// Every template is persisted before any refresh starts, shell or not.
				cardTemplate.persist();

				// Shell templates are refreshed in the background; the latch waits for all of them
				if (cardTemplate.isShell())
				{
					_executor.execute(refreshCardTemplate(cardTemplate, latch));
				}
				else
				{
					latch.countDown();
				}

			}
			// Blocks the layout's refresh thread until every shell template task has finished,
			// whether it succeeded or failed.
			latch.await();
			if (_exception != null)
			{
				throw _exception;
			}
		}
	}

	private Runnable refreshCardTemplate(final CardTemplate cardTemplate, final CountDownLatch latch)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Starts the template's own refresh and waits for it. Any end state other than
					// COMPLETED is recorded as a failure. Unchecked exceptions are not caught
					// here, but the finally block still counts down.
					final EntityRefreshOperation op = cardTemplate.refresh();
					op.waitForCompletion();
					if (!op.getState().equals(OperationState.COMPLETED))
					{
						_exception = new Exception("Failed to refresh CardTemplate");
					}
				}
				catch (InterruptedException e)
				{
					_exception = new Exception("CardTemplate update was interrupted", e);
				}
				catch (OperationException e)
				{
					_exception = new Exception("CardTemplate update didn't start correctly", e);
				}
				finally
				{
					latch.countDown();
				}
			}
		};
	}

	@Override
	public String getThreadDescription()
	{
		// Describes the thread by the layout, matching the base class's use of the entity.
		return _layout.toString();
	}
}
