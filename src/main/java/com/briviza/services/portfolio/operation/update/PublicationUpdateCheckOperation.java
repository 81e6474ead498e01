/*
 * Checks a publication for updates, reusing the fetch-and-compare flow of the base update check
 * and adding a dependency step. When the base class is about to build a publication entity that
 * the factory does not yet hold, this class first makes sure the publication's top-level
 * collection is present and up to date. It blocks until that work finishes.
 */
package com.briviza.services.portfolio.operation.update;

import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.model.vo.EntityDescriptor;
import com.briviza.services.portfolio.model.vo.PublicationDescriptor;

public class PublicationUpdateCheckOperation extends EntityUpdateCheckOperation
{
	/**
	 * Holds the same reference passed to super, typed as Publication so that getCurrent() needs no
	 * cast.
	 */
	private UnversionedReference<Publication> _publication;

	public PublicationUpdateCheckOperation(UnversionedReference<Publication> entity)
	{
		super(entity);
		_publication = entity;
	}

	/////////////////////////////////////////////////////////////////////////
	// PROTECTED
	/////////////////////////////////////////////////////////////////////////

	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
		// Throws ClassCastException if the factory-bound descriptor is not a
		// PublicationDescriptor.
		PublicationDescriptor desc = (PublicationDescriptor) newDesc;

		CollectionDescriptor topLevelContentDescriptor = Publication.getTopLevelContentDescriptor(desc);
		// The exception leaves processDependencies and then doWork, so no new publication is
		// created and the reference is not marked complete.
		if (topLevelContentDescriptor == null)
			throw new Exception("No top level collection in the publication descriptor");

		Collection topLevelCollection = _entityFactory.getOrCreateFilteredCollection(topLevelContentDescriptor);
		UnversionedReference<Collection> reference = _entityFactory.getOrCreateUnversionedReference(topLevelContentDescriptor.entityId, topLevelCollection);
		// The collection step runs only when the new top-level collection's entity id differs from
		// the current publication's. When the ids match, no work is done.
		if (!_publication.getCurrent().getTopLevelContent().getContentElement().getEntityId().equals(topLevelCollection.getEntityId()))
		{
			// A shell collection is refreshed, and any other one gets an update check. Both calls
			// block through waitForCompletion, so the publication entity is built only after this
			// finishes.
			if (reference.getCurrent().isShell())
				reference.getCurrent().refresh().waitForCompletion();
			else
				reference.checkForUpdate(true, false).waitForCompletion();
		}
	}
}
