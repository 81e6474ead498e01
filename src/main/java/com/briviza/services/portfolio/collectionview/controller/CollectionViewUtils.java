/*
 * Turns a launching Intent into a LoadAt and a navto URL, then turns a LoadAt into the
 * CollectionElement or publication reference that a collection view opens. getLoadAtFromIntent
 * picks a load mode from the intent extras. getCollectionElementFromLoadAt either looks up a
 * stored element under CollectionElement.DATABASE_LOCK or builds an in-memory root collection.
 * That root holds articles from sideload directories, articles from a PhoneGap server, or a search
 * collection. The sideloading and PhoneGap paths also replace the application's current
 * publication. Instance fields are set by instance injection and the static _articleViewUtils by
 * static injection, which must run before any sideload scan.
 */
package com.briviza.services.portfolio.collectionview.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.CollectionScrollPosition;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;
import com.briviza.services.portfolio.model.vo.CollectionDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;
import com.briviza.services.portfolio.model.vo.PublicationDescriptor;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.utils.DownloadAndParseArticlesJsonOperation;
import com.briviza.services.portfolio.utils.HttpUtils;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class to hold a lot of utility methods for CollectionView
 * This class is injectable.
 */
@Singleton
public class CollectionViewUtils {

	/**
	 * Empty because dependencies are field-injected; the injection adapter calls it and then sets
	 * the instance fields, so they are null until then.
	 */
	@Inject
	public CollectionViewUtils() {
	}

	/**
	 * Read the LoadAt from the intent extras. If none provided - load the top-level content.
	 */
	public LoadAt getLoadAtFromIntent(Intent intent) {
		LoadAt loadAt = null;

		// Extras are checked in priority order: a PhoneGap server beats a sideload directory,
		// which beats a serialized LoadAt, which beats a search query; a Bundle with none of these
		// falls through to the default.
		Bundle extras = intent.getExtras();
		if (extras != null) {

			// Both are read as plain Objects and cast to String below, so these extras must hold
			// Strings or the cast throws ClassCastException.
			Object sideloadDir = extras.get("sideload_dir");
			Object phonegapServer = extras.get("phonegapServer");

			if (phonegapServer != null) {
				DownloadAndParseArticlesJsonOperation downloadAndParseArticlesOp =
						_operationFactory.createDownloadAndParseArticlesJsonOperation();
				// The parsed article list is stored in the LoadAt so
				// getCollectionElementFromLoadAt can turn it into article elements later.
				ArrayList<ArticleDescriptor> articles = downloadAndParseArticlesOp.execute((String) phonegapServer);
				loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER, (String) phonegapServer, articles);

			} else if (sideloadDir != null) {
				// Wrapped in a one-item list because the sideloading LoadAt constructor takes a
				// list of directories.
				ArrayList<String> sideloadDirPaths = new ArrayList<String>();
				sideloadDirPaths.add((String) sideloadDir);
				loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SIDELOADING, sideloadDirPaths);
			} else if (extras.containsKey("load_at")) {
				loadAt = (LoadAt) extras.getSerializable("load_at");
			} else if (extras.containsKey("query")) {
				// The query is read through the Intent, and the null cast to LoadAt.Target selects
				// the constructor overload.
				String searchQuery = intent.getStringExtra("query");
				loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH, searchQuery, (LoadAt.Target) null);
			}
		}

		// The id -1 tells getCollectionElementFromLoadAt there is no stored element, so it falls
		// back to the current publication's top-level content.
		if (loadAt == null) {
			// apply a default 'loadAt'
			loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, Integer.valueOf(-1));
		}
		return loadAt;
	}

	/**
	 * Builds a navto URL from a deep link whose scheme starts with "dps.". It returns null when
	 * the intent or its data is missing, or when neither reference names an item in this project.
	 */
	public String getNavToFromIntent(Intent intent) {

		if (intent == null) {
			return null;
		}

		String navToUrl = null;
		Uri intentData = intent.getData();
		if (intentData != null) {
			if (intentData.getScheme() != null && intentData.getScheme().startsWith("dps.")) {
				String firstArticle = null;
				String firstView = null;
				String entityRef = intent.getData().getQueryParameter("entityRef");
				String viewRef = intent.getData().getQueryParameter("viewRef");

				if (entityRef != null) {
					// Each ref must split on '/' (empty pieces dropped) into exactly four parts:
					// "publication", this project's id, "article" (or "view"), and a name; any
					// other shape is ignored.
					List<String> entityRefElements = Splitter.on('/').omitEmptyStrings().splitToList(entityRef);
					if (entityRefElements.size() == 4 && entityRefElements.get(0).equals("publication")
							&& entityRefElements.get(1).equals(_settingsService.getProjectId())
							&& entityRefElements.get(2).equals("article")) {
						// Keeps the text before the first ';'; Splitter returns at least one
						// piece, so get(0) works even without a ';'.
						firstArticle = Splitter.on(';').splitToList(entityRefElements.get(3)).get(0);
					}
				}

				if (viewRef != null) {
					List<String> viewRefElements = Splitter.on('/').omitEmptyStrings().splitToList(viewRef);
					if (viewRefElements.size() == 4 && viewRefElements.get(0).equals("publication")
							&& viewRefElements.get(1).equals(_settingsService.getProjectId())
							&& viewRefElements.get(2).equals("view")) {
						firstView = Splitter.on(';').splitToList(viewRefElements.get(3)).get(0);
					}
				}

				if (!Strings.isNullOrEmpty(firstView) || !Strings.isNullOrEmpty(firstArticle)) {
					navToUrl = "navto:/";
					if (!Strings.isNullOrEmpty(firstView)) {
						navToUrl += "/collection/" + firstView;
					}
					if (!Strings.isNullOrEmpty(firstArticle)) {
						navToUrl += "/article/" + firstArticle;
					}
				}
			}
		}
		return navToUrl;
	}

	/**
	 * Construct the RootCollectionElement with its SideLoadedCollectionElement list if the mode is sideloading or
	 * searching. Otherwise, get the CollectionElement from the model.
	 */
	public CollectionElement getCollectionElementFromLoadAt(final LoadAt loadAt) {

		Collection collection = null;
		CollectionElement collectionElement = null;

		LoadAt.Type loadType = loadAt.getType();

		// Tries the stored element id first, and falls back to the publication's top-level content
		// when the id is -1, the query throws, or no row matches.
		if (loadType == LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT) {
			// get the top-level content if there is one
			if (loadAt.getCollectionElementId() != -1) {
				// Reads go through the shared CollectionElement.DATABASE_LOCK, which the other
				// element lookups here also use.
				synchronized (CollectionElement.DATABASE_LOCK) {
					try {
						collectionElement =
								CollectionElement.getDao().queryForId(loadAt.getCollectionElementId());
						DpsLog.d(DpsLogCategory.DATABASE, "topLevelContent loatAt.getElementId() == (%s) id(%s) ",
								loadAt.getCollectionElementId(), collectionElement != null ? collectionElement.getId() : null);
					} catch (SQLException e) {
						// The exception is only logged, so control still reaches the fallback
						// below with a null element.
						DpsLog.e(DpsLogCategory.DATABASE, e, "Invalid CollectionElementId requested: %s",
								loadAt.getCollectionElementId());
					}
				}
			}

			if (collectionElement == null) {
				collectionElement = MainApplication.getPublication().getCurrent().getTopLevelContent();
				if (collectionElement != null) {
					// Writes the resolved id back into the LoadAt, so a later call with the same
					// LoadAt queries this element directly.
					loadAt.setCollectionElementId(collectionElement.getId());
				}
			}
		} else {
			Integer requestedCollectionElementId = loadAt.getCollectionElementId();
			List<String> sideloadDirs = loadAt.getSideloadDirs();
			String phonegapServer = loadAt.getPhonegapServer();

			// Element-id modes with a real id go to the database lookup in the else branch. Every
			// other mode is handled here. An element-id mode with id -1 also lands here, matches
			// none of the checks below, and reaches the final else, which logs an error and
			// returns null.
			if (!(loadType == LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT || loadType == LoadAt.Type.LOAD_VIA_ELEMENT_ID_INDIRECT || loadType == LoadAt.Type.LOAD_VIA_FIND_ELEMENT)
					|| requestedCollectionElementId == -1) {

				// These two modes get an empty root: a dummy non-search collection with an empty
				// sideloaded element list, wrapped in a root element.
				if (loadType == LoadAt.Type.LOAD_VIA_GET_ENTITY
						|| loadType == LoadAt.Type.LOAD_VIA_LOCAL_CACHE) {
					// In this case we must create a dummy collection and
					// collection element
					collection = createDummyCollection(false);

					List<CollectionElement> collectionElements = new ArrayList<CollectionElement>();

					// Create an empty list of collection elements
					collection.setSideloadedCollectionElements(collectionElements);

					// Same call shape as the article elements below, but with null where the
					// containing collection goes.
					collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);

				} else if (loadType == LoadAt.Type.LOAD_VIA_SIDELOADING) {
					if (sideloadDirs != null) {
						// Passed on as a plain Object so the helper can accept either a list of
						// directories or a single path.
						Object extra = loadAt.getSideloadDirs();

						// Extract directories from either an ArrayList or a single string.
						List<SideloadedArticle> sideloadingArticles = getSideloadingArticlesFromExtras(extra);

						// If no recognized article folders are found, the method only logs an
						// error and the result stays null.
						if (sideloadingArticles != null && !sideloadingArticles.isEmpty()) {

							CollectionDescriptor collectionDescription = new CollectionDescriptor();

							// Set the layout, entity Id, selfHref, and name
							collectionDescription.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
							// A fresh random UUID serves as id, self href and name, so repeated
							// calls never reuse a collection id.
							collectionDescription.entityId = UUID.randomUUID().toString();
							collectionDescription.selfHref = collectionDescription.entityId;
							collectionDescription.name = collectionDescription.entityId;

							// Flag the collection as sideloaded
							collectionDescription.isSideloaded = true;

							// Now create a 'shell' publication descriptor containing the collection

							PublicationDescriptor publicationDescription = new PublicationDescriptor();
							// The publication descriptor is filled from settings so the sideloaded
							// collection sits in this project's publication; only the self link
							// goes into links.
							publicationDescription.links = new HashMap<String, LinkDescriptor>();
							LinkDescriptor linkDescriptor = new LinkDescriptor();
							linkDescriptor.name = "self";
							linkDescriptor.href = _settingsService.getPublicationHref();

							LinkDescriptor linkDescriptor2 = new LinkDescriptor();
							linkDescriptor2.name = "latestVersion";
							linkDescriptor2.href = _settingsService.getPublicationHref();

							publicationDescription.links.put(linkDescriptor.name, linkDescriptor);

							// Indicate this is not a shell descriptor
							publicationDescription.isShell = false;

							// Map containing one entry, the root collection descriptor
							publicationDescription.topLevelContent = new HashMap<String, CollectionDescriptor>();
							publicationDescription.topLevelContent.put("topLevelContent", collectionDescription);
							publicationDescription.name = _settingsService.getProjectId();
							publicationDescription.publicationId = _settingsService.getProjectId();

							// Example: project id P gives urn:P, and the same value keys the
							// unversioned reference created below.
							publicationDescription.entityId = "urn:" + _settingsService.getProjectId();
							publicationDescription.selfHref = _settingsService.getPublicationHref();

							Publication pub = _entityFactory.getOrCreatePublication(publicationDescription);
							UnversionedReference<Publication> ref =
									_entityFactory.getOrCreateUnversionedReference(publicationDescription.entityId, pub);
							// Replaces the application-wide publication, so later reads of
							// MainApplication.getPublication see this sideloaded one.
							MainApplication.setPublication(ref);

							collection = _entityFactory.getOrCreateFilteredCollection(collectionDescription);

							// Create the article collection elements
							List<CollectionElement> collectionElements = new ArrayList<CollectionElement>();

							// Each article's position i in the sorted list is passed as the last
							// argument when its element is created.
							for (int i = 0; i < sideloadingArticles.size(); i++) {
								SideloadedArticle sideloadedArticle = sideloadingArticles.get(i);
								ArticleDescriptor articleDescription = new ArticleDescriptor();

								// The uri came from Uri.fromFile, so its path is the article's
								// local folder again, and that folder's name becomes the article's
								// name and title.
								articleDescription.root = new File(sideloadedArticle.uri.getPath());
								articleDescription.entityId = UUID.randomUUID().toString();
								articleDescription.selfHref = articleDescription.entityId;
								articleDescription.isLegacyFolioFormat = sideloadedArticle.isLegacyFolioFormat;

								// Sideloaded article descriptors need to have this specified.
								articleDescription.isSideloaded = true;

								articleDescription.name = articleDescription.root.getName();
								articleDescription.title = articleDescription.name;

								articleDescription.links = new HashMap<String, LinkDescriptor>();

								// Hardcoded folio manifest name
								LinkDescriptor articleFolioDescriptor = new LinkDescriptor();
								// Both links are file names relative to the article folder:
								// manifest.xml for articleFolio and Article.xml for contentUrl.
								articleFolioDescriptor.href = "manifest.xml";
								articleDescription.links.put("articleFolio", articleFolioDescriptor);

								// Hardcoded article XML file name
								LinkDescriptor contentUrlDescriptor = new LinkDescriptor();
								contentUrlDescriptor.href = "Article.xml";
								articleDescription.links.put("contentUrl", contentUrlDescriptor);

								Article article = _entityFactory.getOrCreateArticle(articleDescription);
								collectionElements.add(_entityFactory.createCollectionElementForSideloading(collection,
										article, 0, i));
							}

							// The elements are attached before the root is created, so the root
							// wraps a collection that already lists them.
							collection.setSideloadedCollectionElements(collectionElements);

							collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
						} else {
							DpsLog.e(DpsLogCategory.ARTICLE_VIEW,
									"Failed to get article list from the activity extras or from the model.");
						}

					} else {
						DpsLog.e(DpsLogCategory.ARTICLE_VIEW,
								"CollectionFragment.getCollectionElementIntent: invalid LoadAt parameters");
					}
				} else if (loadType == LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER) {
					// When the server supplied no articles, nothing is built and null is returned
					// without any log.
					List<ArticleDescriptor> articles = loadAt.getArticleDescriptors();
					if (articles != null && !articles.isEmpty()) {

						CollectionDescriptor collectionDescription = new CollectionDescriptor();

						// Set the layout, entity Id, selfHref, and name
						collectionDescription.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
						collectionDescription.entityId = UUID.randomUUID().toString();
						collectionDescription.selfHref = collectionDescription.entityId;
						collectionDescription.name = collectionDescription.entityId;

						// Flag the collection as sideloaded
						collectionDescription.isSideloaded = true;

						// Now create a 'shell' publication descriptor containing the collection

						PublicationDescriptor publicationDescription = new PublicationDescriptor();
						publicationDescription.links = new HashMap<String, LinkDescriptor>();
						LinkDescriptor linkDescriptor = new LinkDescriptor();
						linkDescriptor.name = "self";
						linkDescriptor.href = _settingsService.getPublicationHref();

						LinkDescriptor linkDescriptor2 = new LinkDescriptor();
						linkDescriptor2.name = "latestVersion";
						linkDescriptor2.href = _settingsService.getPublicationHref();

						publicationDescription.links.put(linkDescriptor.name, linkDescriptor);

						// Indicate this is not a shell descriptor
						publicationDescription.isShell = false;

						// Map containing one entry, the root collection descriptor
						publicationDescription.topLevelContent = new HashMap<String, CollectionDescriptor>();
						publicationDescription.topLevelContent.put("topLevelContent", collectionDescription);
						publicationDescription.name = _settingsService.getProjectId();
						publicationDescription.publicationId = _settingsService.getProjectId();

						publicationDescription.entityId = "urn:" + _settingsService.getProjectId();
						publicationDescription.selfHref = _settingsService.getPublicationHref();

						Publication pub = _entityFactory.getOrCreatePublication(publicationDescription);
						UnversionedReference<Publication> ref =
								_entityFactory.getOrCreateUnversionedReference(publicationDescription.entityId, pub);
						MainApplication.setPublication(ref);

						collection = _entityFactory.getOrCreateFilteredCollection(collectionDescription);

						// Create the article collection elements
						List<CollectionElement> collectionElements = new ArrayList<CollectionElement>();

						// Unlike sideloading, the descriptors in the LoadAt are changed in place,
						// so its own list keeps the new flags and links.
						for (int i = 0; i < articles.size(); i++) {
							ArticleDescriptor articleDescription = articles.get(i);
							articleDescription.isLegacyFolioFormat = false;

							// Sideloaded article descriptors need to have this specified.
							articleDescription.isSideloaded = true;

							articleDescription.isParsed = true;
							articleDescription.isTrustedContent = true;
							articleDescription.isServedFromPhoneGap = true;

							articleDescription.links = new HashMap<String, LinkDescriptor>();
							LinkDescriptor contentUrlDescriptor = new LinkDescriptor();
							// The article content is served by the PhoneGap server
							contentUrlDescriptor.href = "http://" + phonegapServer + "/" + articleDescription.name + "/";
							articleDescription.links.put("contentUrl", contentUrlDescriptor);

							Article article = _entityFactory.getOrCreateArticle(articleDescription);
							collectionElements.add(_entityFactory.createCollectionElementForSideloading(collection,
									article, 0, i));
						}

						collection.setSideloadedCollectionElements(collectionElements);

						collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
					}
					// else we have an invalid state
				} else if (loadType == LoadAt.Type.LOAD_VIA_SEARCH) {
					// In this case we must create a dummy collection and
					// collection element
					collection = createDummyCollection(true);

					// The search root is a dummy collection marked as search, holding exactly one
					// element: a new shell collection for the query.
					Collection searchCollection = createSearchCollection(loadAt.getSearchString());

					// Create search collection elements
					List<CollectionElement> collectionElements = new ArrayList<CollectionElement>();

					CollectionElement element = _entityFactory.createCollectionElementForSideloading(collection,
							searchCollection, 0, 0);
					collectionElements.add(element);
					collection.setSideloadedCollectionElements(collectionElements);
					collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);

				} else if (loadType == LoadAt.Type.LOAD_VIA_SEARCH_RESULT) {
					// In this case we must create a dummy collection and
					// collection element
					collection = createDummyCollection(true);

					// Here the returned element wraps the search collection directly inside the
					// dummy collection, with no extra root element.
					Collection searchCollection = getSearchCollection(loadAt.getSearchString());

					collectionElement = _entityFactory.createCollectionElementForSideloading(collection,
							searchCollection, 0, 0);

					// With a child target, the element starts with a scroll position named after
					// that target.
					if (loadAt.getChildTarget() != null) {
						CollectionScrollPosition newCollectionScrollPosition = new CollectionScrollPosition(
								loadAt.getChildTarget().name);
						collectionElement.setScrollPosition(newCollectionScrollPosition,
								new NavigationController.ScrollDescriptor(this, false), false);
					}
				} else {
					DpsLog.e(DpsLogCategory.ARTICLE_VIEW,
							"CollectionFragment.getCollectionElementIntent: invalid LoadAt parameters");
				}
			} else {

				// Should have a valid collection element id. Find it in the database.
				try {
					// The lock covers only the query; the null check and logging run outside it.
					synchronized (CollectionElement.DATABASE_LOCK) {
						collectionElement =
								CollectionElement.getDao().queryForId(requestedCollectionElementId);
					}

					// A missing row only logs, and a SQLException below does the same, so both
					// return null.
					if (collectionElement == null) {
						DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get collectionElement %d",
								requestedCollectionElementId);
					}

				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Invalid CollectionElementId requested: %s",
							requestedCollectionElementId);
				}
			}
		}

		return collectionElement;
	}

	/**
	 * Method to return the publication reference from the loadAt object
	 *
	 * @param loadAt
	 * @return An UnversionedReference<Publication> pointing to the currently displayed publication
	 */
	public UnversionedReference<Publication> getPublicationFromLoadAt(final LoadAt loadAt) {
		// Returns null when the LoadAt has no publication id, no row matches, or the query throws;
		// the early return leaves the synchronized block and releases the lock.
		String publicationId = loadAt.getPublicationId();
		UnversionedReference<Publication> publicationRef = null;
		Publication publication = null;

		if (publicationId != null) {
			synchronized (Publication.DATABASE_LOCK) {
				try {
					publication = Publication.getDao().queryForId(publicationId);
				} catch (SQLException e) {
					return null;
				}
			}

			if (publication != null) {
				// The reference is keyed by the stored publication's own entity id.
				publicationRef =
						_entityFactory.getOrCreateUnversionedReference(publication.getEntityId(),
								publication);
			}

		}
		return publicationRef;
	}

	/**
	 * Method to return the top-level collection element from the loadAt object - can be used by collection activity to
	 * reset stack.
	 *
	 * @param loadAt
	 * @return A CollectionElement pointing to the level stack collection element
	 */
	public CollectionElement getTopLevelCollectionElementFromLoadAt(final LoadAt loadAt) {
		Integer elementId;
		CollectionElement collectionElement = null;

		// A null id, a missing row or a SQLException all leave the result null.
		elementId = loadAt.getTopLevelCollectionElementId();
		if (elementId != null) {
			synchronized (CollectionElement.DATABASE_LOCK) {
				try {
					collectionElement = CollectionElement.getDao().queryForId(elementId);
				} catch (SQLException e) {
				}
			}
		}

		return collectionElement;
	}

	/**
	 * Builds a fresh in-memory container flagged as sideloaded, with a random UUID as id, href and
	 * name; isSearch marks it as a search container.
	 */
	private Collection createDummyCollection(boolean isSearch) {
		// Create a collection description and populate with entity Id, selfLink
		CollectionDescriptor collectionDescription = new CollectionDescriptor();
		collectionDescription.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
		collectionDescription.entityId = UUID.randomUUID().toString();

		collectionDescription.selfHref = collectionDescription.entityId;

		collectionDescription.name = collectionDescription.entityId;

		// Flag the collection as sideloaded
		collectionDescription.isSideloaded = true;
		collectionDescription.isSearch = isSearch;

		Collection collection = _entityFactory.getOrCreateFilteredCollection(collectionDescription);
		return collection;
	}

	/**
	 * Creates a shell search collection through createSearch; its self href is built from the
	 * query, while its id and name are a fresh UUID.
	 */
	private Collection createSearchCollection(final String searchString) {
		CollectionDescriptor searchCollectionDescriptor = new CollectionDescriptor();
		searchCollectionDescriptor.isShell = true;

		searchCollectionDescriptor.entityId = UUID.randomUUID().toString();
		searchCollectionDescriptor.selfHref = _httpUtils.createSearchHref(searchString);
		searchCollectionDescriptor.name = searchCollectionDescriptor.entityId;

		// This is a search collection
		searchCollectionDescriptor.isSearch = true;
		searchCollectionDescriptor.searchKeyword = searchString;

		Collection collection = _entityFactory.createSearch(searchCollectionDescriptor);
		return collection;
	}

	/**
	 * Unlike createSearchCollection, sets no id, name or shell flag, and passes the descriptor to
	 * getOrCreateFilteredCollection instead of createSearch.
	 */
	private Collection getSearchCollection(final String searchString) {
		CollectionDescriptor searchCollectionDescriptor = new CollectionDescriptor();
		searchCollectionDescriptor.selfHref = _httpUtils.createSearchHref(searchString);

		searchCollectionDescriptor.isSearch = true;
		searchCollectionDescriptor.searchKeyword = searchString;

		Collection searchCollection = _entityFactory.getOrCreateFilteredCollection(searchCollectionDescriptor);
		return searchCollection;
	}

	/**
	 * Collects the sideloaded articles found in the given directories.
	 * 
	 * The extra parameter is either a single directory, or an ArrayList containing a list of directories.
	 * 
	 * @param extra
	 * @return A sorted list of SideLoadedArticle objects, or null if extra was null.
	 */
	private List<SideloadedArticle> getSideloadingArticlesFromExtras(Object extra) {
		// Returns null only for a null extra; otherwise it returns a list that may be empty.
		List<SideloadedArticle> sideloadingArticles = null;

		if (extra == null) {
			DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Sideload directory was null");
		} else {
			sideloadingArticles = new ArrayList<SideloadedArticle>();

			// Each ArrayList entry is turned into one directory path through toString; any other
			// object is treated as a single path.
			if (extra instanceof ArrayList<?>) {
				for (Object entry : (ArrayList<?>) extra) {
					File directory = new File(entry.toString());
					sideloadingArticles.addAll(getSideloadedArticlesFromFile(directory));
				}
			} else {
				File directory = new File(extra.toString());
				sideloadingArticles.addAll(getSideloadedArticlesFromFile(directory));
			}
			// Sorting by URI makes article order, and so each element's index, independent of the
			// order listFiles returns.
			Collections.sort(sideloadingArticles);
		}
		return sideloadingArticles;
	}

	/**
	 * An article folder yields one entry; an article collection yields one entry per direct child
	 * that is itself an article folder, ignoring deeper levels; any other type yields an empty
	 * list.
	 */
	private List<SideloadedArticle> getSideloadedArticlesFromFile(File f) {
		List<SideloadedArticle> sideloadedArticles = new ArrayList<SideloadedArticle>();

		// For each article in the directory, create a new 'article' pointing to
		// the directory.

		ArticleViewUtils.DirectoryType directoryType = _articleViewUtils.getSideloadedDirectoryType(f);
		switch (directoryType) {
			case FOLIO_ARTICLE:
			case JUPITER_ARTICLE: {
				Uri articleUri = Uri.fromFile(f);
				sideloadedArticles.add(new SideloadedArticle(articleUri,
						(directoryType == ArticleViewUtils.DirectoryType.FOLIO_ARTICLE) ? true : false));
				break;
			}
			case ARTICLE_COLLECTION: {
				// Check each direct child directory
				File[] files = f.listFiles();
				// listFiles returns null when f cannot be listed as a directory, which leaves the
				// list empty.
				if (files != null) {
					for (File file : files) {
						switch (_articleViewUtils.getSideloadedDirectoryType(file)) {
							case FOLIO_ARTICLE: {
								sideloadedArticles.add(new SideloadedArticle(Uri.fromFile(file), true));
								break;
							}
							case JUPITER_ARTICLE: {
								sideloadedArticles.add(new SideloadedArticle(Uri.fromFile(file), false));
								break;
							}
							default:
								break;
						}
					}
				}
				break;
			}
			default:
				break;
		}
		return sideloadedArticles;
	}

	private final class SideloadedArticle implements Comparable<SideloadedArticle> {
		public final Uri uri;
		public final boolean isLegacyFolioFormat;

		public SideloadedArticle(Uri uri, boolean isLegacyFolioFormat) {
			this.uri = uri;
			this.isLegacyFolioFormat = isLegacyFolioFormat;
		}

		@Override
		public int compareTo(SideloadedArticle another) {
			return this.uri.compareTo(another.uri);
		}
	}

	/**
	 * Instance fields are package-private so the injection adapter in this package can assign
	 * them.
	 */
	@Inject
	SettingsService _settingsService;

	@Inject
	EntityFactory _entityFactory;

	@Inject
	OperationFactory _operationFactory;

	/**
	 * Static and set by static injection; the sideloading scan uses it, and it is null until that
	 * injection runs.
	 */
	@Inject
	static ArticleViewUtils _articleViewUtils;

	@Inject
	HttpUtils _httpUtils;
}
