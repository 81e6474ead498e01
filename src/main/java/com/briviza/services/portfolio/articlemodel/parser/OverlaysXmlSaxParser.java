/*
 * Turns overlay XML into the overlay model in a single SAX pass. OverlaysHandler keeps a stack of
 * open elements. An overlay element creates its model object when it starts; its child elements
 * then add assets, bindings, states, events, slideshow buttons and ad keywords to it. When the
 * overlay's end tag arrives, its assets are assigned, containers and slideshows are converted, and
 * the result is appended either to the enclosing container's children or to the top-level list.
 * Subclasses hook into the root element and its non-overlay children; FolioXmlReader uses these
 * hooks to read pages from the same stream. The static helpers build page and overlay assets,
 * split scrollable frames into chunk grids, and run the SAX parser.
 */
package com.briviza.services.portfolio.articlemodel.parser;

import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.AdOverlay;
import com.briviza.services.portfolio.articlemodel.Asset;
import com.briviza.services.portfolio.articlemodel.AudioOverlay;
import com.briviza.services.portfolio.articlemodel.BaseOverlayAction;
import com.briviza.services.portfolio.articlemodel.BindableOverlay;
import com.briviza.services.portfolio.articlemodel.ButtonOverlay;
import com.briviza.services.portfolio.articlemodel.ChangeStateOverlayAction;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.HorizontalJustification;
import com.briviza.services.portfolio.articlemodel.HtmlAsset;
import com.briviza.services.portfolio.articlemodel.HyperlinkOverlay;
import com.briviza.services.portfolio.articlemodel.ImageOverlay;
import com.briviza.services.portfolio.articlemodel.ImagePanOverlay;
import com.briviza.services.portfolio.articlemodel.ImageSequenceOverlay;
import com.briviza.services.portfolio.articlemodel.MatchOverlayBinding;
import com.briviza.services.portfolio.articlemodel.MultiStateOverlay;
import com.briviza.services.portfolio.articlemodel.NextStateOverlayAction;
import com.briviza.services.portfolio.articlemodel.OnEventOverlayBinding;
import com.briviza.services.portfolio.articlemodel.OpenLinkAction;
import com.briviza.services.portfolio.articlemodel.Overlay;
import com.briviza.services.portfolio.articlemodel.OverlayAction;
import com.briviza.services.portfolio.articlemodel.OverlayActionGroup;
import com.briviza.services.portfolio.articlemodel.OverlayEvent;
import com.briviza.services.portfolio.articlemodel.PanoramaOverlay;
import com.briviza.services.portfolio.articlemodel.PauseOverlayAction;
import com.briviza.services.portfolio.articlemodel.PdfAsset;
import com.briviza.services.portfolio.articlemodel.PlaySlideshowOverlayAction;
import com.briviza.services.portfolio.articlemodel.RasterAsset;
import com.briviza.services.portfolio.articlemodel.ResetOverlayAction;
import com.briviza.services.portfolio.articlemodel.ScalingBehavior;
import com.briviza.services.portfolio.articlemodel.ScrollableFrameOverlay;
import com.briviza.services.portfolio.articlemodel.SetPropertyOverlayAction;
import com.briviza.services.portfolio.articlemodel.SleepOverlayAction;
import com.briviza.services.portfolio.articlemodel.StartOverlayAction;
import com.briviza.services.portfolio.articlemodel.StopOverlayAction;
import com.briviza.services.portfolio.articlemodel.VerticalJustification;
import com.briviza.services.portfolio.articlemodel.VideoOverlay;
import com.briviza.services.portfolio.articlemodel.WebviewOverlay;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX parser for the overlays XML of an article (the file named by the manifest's overlays href), and for the
 * overlay elements of a legacy Folio.xml. The element grammar is described in {@link ArticleXmlReader}.
 * <p>
 * Containers become {@link MultiStateOverlay}s (when they declare states) or {@link ScrollableFrameOverlay}s, and
 * slideshows become a {@link MultiStateOverlay} plus one {@link ButtonOverlay} per slideshow button, when their
 * end tag is read. Children are therefore converted before their parent.
 * </p>
 */
final class OverlaysXmlSaxParser extends AbstractXmlSaxParser {
	/**
	 * Name of the root element that parseOverlaysXml requires.
	 */
	static final String OVERLAYS_TAG = "overlays";

	/**
	 * Matches a trailing page fragment, so "issue.pdf#12" gives group 1 = "12"; a source without
	 * "#digits" at its very end does not match.
	 */
	private static final Pattern PDF_PAGE_PATTERN = Pattern.compile("#([0-9]+)$");

	/**
	 * One open element. item is the model object the element fills, null for elements that fill their parent.
	 */
	private static final class Frame {
		/**
		 * Local name of the element; onEndElement checks it to tell overlay frames apart and to
		 * recognise ad keyword text.
		 */
		final String name;
		/**
		 * Only an overlay, an onEvent binding or an action is stored here; the root, handled root
		 * children and leaf overlay children push null, so nothing nested under them can find a
		 * model object to fill.
		 */
		final Object item;
		/**
		 * True only for overlays whose type attribute was the scrollable-frame type. Both that
		 * type and "container" build a ContainerOverlay, so this flag is the one place that
		 * remembers which of the two was declared.
		 */
		final boolean isScrollableFrame;
		/**
		 * Asset elements are gathered here and applied at the end tag, because the bounds an asset
		 * falls back to (for example a slideshow's displayBounds) may appear after the assets in
		 * the document.
		 */
		final List<OverlayAsset> assets = new ArrayList<OverlayAsset>();

		Frame(String name, Object item, boolean isScrollableFrame) {
			this.name = name;
			this.item = item;
			this.isScrollableFrame = isScrollableFrame;
		}
	}

	/**
	 * Reads a root element (overlays, or folio for subclasses) holding overlay elements in document order, which
	 * is their z order (first = bottom).
	 */
	static class OverlaysHandler extends BaseHandler {
		/**
		 * Protected so that subclasses can resolve their own hrefs, such as Folio.xml page files,
		 * against the article folder.
		 */
		protected final Uri _rootUri;
		/**
		 * The one name accepted for the outermost element; any other name aborts the parse.
		 */
		private final String _rootTag;
		/** The top-level overlays, converted. */
		final List<Overlay> _overlays = new ArrayList<Overlay>();
		/**
		 * Null until the root element has been read; after that it holds the version that passed
		 * the minimum check.
		 */
		Version _formatVersion;
		/**
		 * Stack of the elements currently open, innermost on top. Every element that is not
		 * skipped pushes exactly one frame, and its end tag pops that frame. A stack size of 1
		 * means only the root is open.
		 */
		private final ArrayDeque<Frame> _frames = new ArrayDeque<Frame>();
		/** Overlays made from another one (slideshow buttons) map to the id of the overlay they came from. */
		private final Map<Overlay, String> _originIds = new HashMap<Overlay, String>();

		OverlaysHandler(final Uri rootUri, final String rootTag) {
			_rootUri = rootUri;
			_rootTag = rootTag;
		}

		/** Called with the root element's attributes, after the version check. */
		protected void onRootAttributes(final Attributes atts) throws SAXException {
		}

		/**
		 * Called for a direct child of the root that is not an overlay; returns true when it was handled. The
		 * element then gets no other callback.
		 */
		protected boolean onRootChild(final String localName, final Attributes atts) throws SAXException {
			// By default no extra root children are accepted, so anything other than overlays
			// under the root is skipped.
			return false;
		}

		@Override
		protected void onBeginElement(final String localName, final Attributes atts) throws SAXException {
			// An empty stack means this element is the document element itself.
			final Frame parent = _frames.peek();
			if (parent == null) {
				if (!localName.equals(_rootTag)) {
					throw new SAXException("Expected " + _rootTag + " tag");
				}
				final String version = atts.getValue("version");
				if (version == null) {
					throw new SAXException("Missing version attribute in " + _rootTag + " tag");
				}
				_formatVersion = Version.fromString(version);
				// An older version fails the whole parse with a SAXException; both readers wrap it
				// into an ArticleReaderException.
				if (_formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
					throw new SAXException("Format version is no longer supported.");
				}
				// The hook runs only after the version check, so subclasses never read attributes
				// of a format that is not supported.
				onRootAttributes(atts);
				// The root frame carries no item, so it only marks what is top level.
				push(localName, null);
				return;
			}
			// The root frame is the only frame on the stack, so this element is a direct child of
			// the root.
			final boolean parentIsRoot = _frames.size() == 1;
			// Overlays are taken only at top level or directly inside a container. An overlay
			// nested in any other overlay type matches no later branch and is skipped.
			if (localName.equals("overlay") && (parentIsRoot || parent.item instanceof ContainerOverlay)) {
				beginOverlay(atts);
			} else if (parent.item instanceof Overlay && beginOverlayChild(parent, localName, atts)) {
				// pushed by beginOverlayChild
			} else if ((parent.item instanceof OnEventOverlayBinding || parent.item instanceof OverlayActionGroup)
					&& beginAction(parent, localName, atts)) {
				// pushed by beginAction
			} else if (parentIsRoot && onRootChild(localName, atts)) {
				// A root child handled by the subclass still needs a frame so that its end tag
				// pops the right one. Its null item makes any elements nested inside it get
				// skipped.
				push(localName, null);
			} else {
				// Unknown elements, and known ones in the wrong place, are skipped and get no
				// frame.
				skipTag(localName);
			}
		}

		@Override
		protected void onEndElement(final String localName, final CharSequence contents) throws SAXException {
			// Pop first, so that the peek below returns the enclosing element.
			final Frame frame = _frames.pop();
			final Frame parent = _frames.peek();
			// Checking the name as well keeps this branch limited to the end of an actual overlay
			// element.
			if (frame.item instanceof Overlay && frame.name.equals("overlay")) {
				endOverlay(frame, parent);
			} else if (parent != null && parent.item instanceof AdOverlay && contents.length() > 0) {
				final AdOverlay ad = (AdOverlay) parent.item;
				if (frame.name.equals("keyword")) {
					ad.keywords.add(contents.toString().trim());
				} else if (frame.name.equals("blockingKeyword")) {
					ad.blockingKeywords.add(contents.toString().trim());
				}
			}
		}

		/**
		 * Every frame except an overlay's has isScrollableFrame false.
		 */
		private void push(final String name, final Object item) {
			_frames.push(new Frame(name, item, false));
		}

		// <overlay id type x y width height ...>
		private void beginOverlay(final Attributes atts) throws SAXException {
			// Both id and type are required; a missing one aborts the whole file, not just this
			// overlay.
			final String id = atts.getValue("id");
			final String typeName = atts.getValue("type");
			if (id == null || typeName == null) {
				throw new SAXException("Overlay tag without id or type");
			}
			final OverlayType type = OverlayType.fromString(typeName);
			// Unsupported types return null. The element and everything inside it are then
			// skipped, so their children and actions are lost with them.
			final Overlay overlay = createOverlay(type, id, atts);
			if (overlay == null) {
				DpsLog.w(DpsLogCategory.CONTENT_PROCESSING, "Skipping overlay %s of unsupported type %s", id, typeName);
				skipTag("overlay");
				return;
			}
			// For a top-level overlay the bounds are in article coordinates; for a child they are
			// relative to its parent overlay.
			overlay.bounds = parseRectangleAttributes(atts);
			overlay.contentDescriptionForAutomation = atts.getValue("contentDescriptionForAutomation");
			// Pushed directly instead of through push() because only here can the scrollable-frame
			// flag be true.
			_frames.push(new Frame("overlay", overlay, type == OverlayType.SCROLLABLE_FRAME));
		}

		// Creates the overlay of the given type and reads its own attributes; null for types without a model.
		private Overlay createOverlay(final OverlayType type, final String id, final Attributes atts) {
			// Every attribute read passes the model's current value as the fallback, so an absent
			// attribute keeps the value the overlay's constructor set.
			switch (type) {
			case AD: {
				final AdOverlay ad = new AdOverlay(id);
				ad.provider = string(atts, "provider", ad.provider);
				ad.slotName = string(atts, "slotName", ad.slotName);
				return ad;
			}
			case AUDIO: {
				final AudioOverlay audio = new AudioOverlay(id);
				audio.autoStart = convertToBoolean(atts.getValue("autoStart"), audio.autoStart);
				audio.autoStartDelay = convertToInt(atts.getValue("autoStartDelay"), audio.autoStartDelay);
				audio.continuePlayingInBackground = convertToBoolean(atts.getValue("continuePlayingInBackground"), audio.continuePlayingInBackground);
				audio.source = atts.getValue("source");
				audio.uri = mediaUri(atts, audio.source);
				return audio;
			}
			case BUTTON: {
				final ButtonOverlay button = new ButtonOverlay(id);
				button.stateTransitionDuration = convertToInt(atts.getValue("stateTransitionDuration"), button.stateTransitionDuration);
				return button;
			}
			case CONTAINER:
			case SCROLLABLE_FRAME: {
				// Containers and scrollable frames share this intermediate model until endOverlay
				// converts them; the declared type survives only in the Frame's flag.
				final ContainerOverlay container = new ContainerOverlay(id);
				if (atts.getValue("layoutPolicy") != null) {
					container.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(atts.getValue("layoutPolicy"));
				}
				container.showScrollIndicators = convertToBoolean(atts.getValue("showScrollIndicators"), container.showScrollIndicators);
				container.hiddenUntilTriggered = convertToBoolean(atts.getValue("hiddenUntilTriggered"), container.hiddenUntilTriggered);
				// Left null when absent; convertContainer then falls back to the first state.
				container.defaultState = atts.getValue("defaultState");
				container.circularViewEnabled = convertToBoolean(atts.getValue("circularViewEnabled"), container.circularViewEnabled);
				container.stateTransitionDuration = convertToInt(atts.getValue("stateTransitionDuration"), container.stateTransitionDuration);
				return container;
			}
			case HYPERLINK: {
				final HyperlinkOverlay link = new HyperlinkOverlay(id);
				// Hyperlink uris are parsed as given and, unlike webview uris, are not resolved
				// against the article folder.
				link.uri = atts.getValue("uri") == null ? null : Uri.parse(atts.getValue("uri"));
				link.uriDescription = atts.getValue("uriDescription");
				link.requestNavigationConfirmation = convertToBoolean(atts.getValue("requestNavigationConfirmation"), link.requestNavigationConfirmation);
				link.openInApplication = convertToBoolean(atts.getValue("openInApplication"), link.openInApplication);
				return link;
			}
			case IMAGE: {
				final ImageOverlay image = new ImageOverlay(id);
				if (atts.getValue("backgroundColor") != null) {
					// The colour starts from opaque black, 0xff000000, when it cannot be
					// converted; backgroundAlpha is applied on top. Without a backgroundColor
					// attribute, backgroundAlpha is ignored and the model's default colour stays.
					image.backgroundColor = applyAlphaToColor(atts.getValue("backgroundAlpha"), convertColor(atts.getValue("backgroundColor"), 0xff000000));
				}
				image.pdfBackgroundColor = convertColor(atts.getValue("pdfBackgroundColor"), image.pdfBackgroundColor);
				if (atts.getValue("scalingBehavior") != null) {
					image.scalingBehavior = ScalingBehavior.fromString(atts.getValue("scalingBehavior"));
				}
				if (atts.getValue("verticalJustification") != null) {
					image.verticalJustification = VerticalJustification.fromString(atts.getValue("verticalJustification"));
				}
				if (atts.getValue("horizontalJustification") != null) {
					image.horizontalJustification = HorizontalJustification.fromString(atts.getValue("horizontalJustification"));
				}
				return image;
			}
			case IMAGE_PAN:
				// An image pan reads no attributes here; its viewport, anchor point and asset come
				// from child elements.
				return new ImagePanOverlay(id);
			case IMAGE_SEQUENCE: {
				final ImageSequenceOverlay sequence = new ImageSequenceOverlay(id);
				sequence.circularViewEnabled = convertToBoolean(atts.getValue("circularViewEnabled"), sequence.circularViewEnabled);
				sequence.swipeEnabled = convertToBoolean(atts.getValue("swipeEnabled"), sequence.swipeEnabled);
				sequence.tapEnabled = convertToBoolean(atts.getValue("tapEnabled"), sequence.tapEnabled);
				sequence.framesPerSecond = convertToFloat(atts.getValue("framesPerSecond"), sequence.framesPerSecond);
				sequence.autoStart = convertToBoolean(atts.getValue("autoStart"), sequence.autoStart);
				sequence.autoStartDelay = convertToInt(atts.getValue("autoStartDelay"), sequence.autoStartDelay);
				sequence.loopCount = convertToInt(atts.getValue("loopCount"), sequence.loopCount);
				sequence.autoPlayStopAtLast = convertToBoolean(atts.getValue("autoPlayStopAtLast"), sequence.autoPlayStopAtLast);
				sequence.reverseImageOrder = convertToBoolean(atts.getValue("reverseImageOrder"), sequence.reverseImageOrder);
				return sequence;
			}
			case PANORAMA: {
				final PanoramaOverlay panorama = new PanoramaOverlay(id);
				panorama.upLimit = convertToFloat(atts.getValue("upLimit"), panorama.upLimit);
				panorama.downLimit = convertToFloat(atts.getValue("downLimit"), panorama.downLimit);
				panorama.leftLimit = convertToFloat(atts.getValue("leftLimit"), panorama.leftLimit);
				panorama.rightLimit = convertToFloat(atts.getValue("rightLimit"), panorama.rightLimit);
				panorama.rotX = convertToFloat(atts.getValue("rotX"), panorama.rotX);
				panorama.rotY = convertToFloat(atts.getValue("rotY"), panorama.rotY);
				panorama.initialFieldOfView = convertToFloat(atts.getValue("initialFieldOfView"), panorama.initialFieldOfView);
				panorama.minFieldOfView = convertToFloat(atts.getValue("minFieldOfView"), panorama.minFieldOfView);
				panorama.maxFieldOfView = convertToFloat(atts.getValue("maxFieldOfView"), panorama.maxFieldOfView);
				panorama.useRectilinearFieldOfView = convertToBoolean(atts.getValue("useRectilinearFieldOfView"), panorama.useRectilinearFieldOfView);
				return panorama;
			}
			case SLIDESHOW: {
				final SlideshowOverlay slideshow = new SlideshowOverlay(id);
				slideshow.crossFadeImages = convertToBoolean(atts.getValue("crossFadeImages"), slideshow.crossFadeImages);
				// Slideshow times are read as float seconds and converted to milliseconds in
				// convertSlideshow.
				slideshow.crossFadeImageDelay = convertToFloat(atts.getValue("crossFadeImageDelay"), slideshow.crossFadeImageDelay);
				slideshow.defaultSelected = convertToBoolean(atts.getValue("defaultSelected"), slideshow.defaultSelected);
				slideshow.autoStart = convertToBoolean(atts.getValue("autoStart"), slideshow.autoStart);
				slideshow.autoStartDelay = convertToFloat(atts.getValue("autoStartDelay"), slideshow.autoStartDelay);
				slideshow.loopCount = convertToInt(atts.getValue("loopCount"), slideshow.loopCount);
				slideshow.reverseImageOrder = convertToBoolean(atts.getValue("reverseImageOrder"), slideshow.reverseImageOrder);
				slideshow.tapEnabled = convertToBoolean(atts.getValue("tapEnabled"), slideshow.tapEnabled);
				slideshow.swipeEnabled = convertToBoolean(atts.getValue("swipeEnabled"), slideshow.swipeEnabled);
				slideshow.swipeStop = convertToBoolean(atts.getValue("swipeStop"), slideshow.swipeStop);
				slideshow.autoTransitionDuration = convertToFloat(atts.getValue("autoTransitionDuration"), slideshow.autoTransitionDuration);
				slideshow.autoPlayStopAtLast = convertToBoolean(atts.getValue("autoPlayStopAtLast"), slideshow.autoPlayStopAtLast);
				// The layout, button list and asset map must exist before the child elements
				// arrive, because beginOverlayChild and applyAssets add to them directly.
				slideshow.layout = new SlideshowOverlay.Layout();
				slideshow.layout.buttons = new ArrayList<SlideshowOverlay.Button>();
				// A LinkedHashMap keeps the assets in document order, which becomes the slide
				// order.
				slideshow.assets = new LinkedHashMap<String, Asset>();
				return slideshow;
			}
			case VIDEO: {
				final VideoOverlay video = new VideoOverlay(id);
				video.playInContext = convertToBoolean(atts.getValue("playInContext"), video.playInContext);
				video.showControlsByDefault = convertToBoolean(atts.getValue("showControlsByDefault"), video.showControlsByDefault);
				video.autoStart = convertToBoolean(atts.getValue("autoStart"), video.autoStart);
				video.autoStartDelay = convertToInt(atts.getValue("autoStartDelay"), video.autoStartDelay);
				video.hideWhenFinishedPlaying = convertToBoolean(atts.getValue("hideWhenFinishedPlaying"), video.hideWhenFinishedPlaying);
				video.allowPause = convertToBoolean(atts.getValue("allowPause"), video.allowPause);
				video.source = atts.getValue("source");
				video.uri = mediaUri(atts, video.source);
				return video;
			}
			case WEBVIEW: {
				final WebviewOverlay web = new WebviewOverlay(id);
				// A relative uri names a file of the article
				web.uri = atts.getValue("uri") == null ? null : resolveAssetUri(_rootUri, atts.getValue("uri"));
				web.hasSoftBottom = convertToBoolean(atts.getValue("hasSoftBottom"), web.hasSoftBottom);
				web.autoStart = convertToBoolean(atts.getValue("autoStart"), web.autoStart);
				web.autoStartDelay = convertToInt(atts.getValue("autoStartDelay"), web.autoStartDelay);
				web.useTransparentBackground = convertToBoolean(atts.getValue("useTransparentBackground"), web.useTransparentBackground);
				web.userInteractionEnabled = convertToBoolean(atts.getValue("userInteractionEnabled"), web.userInteractionEnabled);
				web.scaleContentToFit = convertToBoolean(atts.getValue("scaleContentToFit"), web.scaleContentToFit);
				web.isTrustedContent = convertToBoolean(atts.getValue("isTrustedContent"), web.isTrustedContent);
				return web;
			}
			// Returning null tells beginOverlay to log and skip the element.
			default:
				// APPLICATION has no model
				return null;
			}
		}

		// A local source resolves under the article root; otherwise the uri attribute is used as given.
		private Uri mediaUri(final Attributes atts, final String source) {
			// When both source and uri are given, source wins. For example, source="clip.mp4"
			// becomes a file uri under the article root, and the uri attribute is ignored.
			if (source != null) {
				return resolveAssetUri(_rootUri, source);
			}
			// A remote uri is used unresolved; with neither attribute the result is null.
			return atts.getValue("uri") == null ? null : Uri.parse(atts.getValue("uri"));
		}

		// Children of an overlay element other than overlays; returns false for elements this overlay does not take.
		private boolean beginOverlayChild(final Frame parent, final String localName, final Attributes atts) throws SAXException {
			// The caller has already checked that the parent item is an overlay.
			final Overlay overlay = (Overlay) parent.item;
			// Stays null for every child except onEvent, so only an onEvent frame can receive
			// action elements.
			Object item = null;
			// Containers take no assets, so an asset inside a container falls through to false and
			// is skipped.
			if (localName.equals("asset") && !(overlay instanceof ContainerOverlay)) {
				final OverlayAsset asset = new OverlayAsset();
				asset.id = atts.getValue("id");
				asset.source = atts.getValue("source");
				// A missing source aborts the parse, because without it the asset cannot be
				// resolved.
				if (asset.source == null) {
					throw new SAXException("Missing source attribute for asset of overlay " + overlay.id);
				}
				asset.tag = atts.getValue("tag");
				// Without a type attribute the asset keeps OverlayAsset's default type.
				if (atts.getValue("type") != null) {
					asset.type = AssetType.fromString(atts.getValue("type"));
				}
				// A size with missing dimensions is replaced at the end tag by the bounds the
				// asset is shown in (see createAsset below).
				asset.size = new Dimension(convertToInt(atts.getValue("width")), convertToInt(atts.getValue("height")));
				parent.assets.add(asset);
			} else if (localName.equals("onEvent") && overlay instanceof BindableOverlay) {
				// The binding is added to the overlay at once; its action is filled in by the
				// child element that follows.
				final OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(atts.getValue("type")));
				binding.target = atts.getValue("target");
				((BindableOverlay) overlay).bindings.add(binding);
				item = binding;
			} else if (localName.equals("match") && overlay instanceof BindableOverlay) {
				final MatchOverlayBinding match = new MatchOverlayBinding();
				match.target = atts.getValue("target");
				match.attributeToMatch = atts.getValue("attributeToMatch");
				match.valueToMatch = atts.getValue("valueToMatch");
				match.attributeToSet = atts.getValue("attributeToSet");
				match.valueToSetIfMatch = atts.getValue("valueToSetIfMatch");
				match.valueToSetIfNoMatch = atts.getValue("valueToSetIfNoMatch");
				// valueToMatch and the set values may be null, but a match with nothing to read or
				// nothing to set is rejected.
				if (match.attributeToMatch == null || match.attributeToSet == null) {
					throw new SAXException("Match binding without attributeToMatch or attributeToSet in overlay " + overlay.id);
				}
				((BindableOverlay) overlay).bindings.add(match);
			} else if (localName.equals("state") && overlay instanceof ContainerOverlay) {
				final String stateId = atts.getValue("id");
				if (stateId == null) {
					throw new SAXException("State without id in overlay " + overlay.id);
				}
				// A LinkedHashSet drops blanks and duplicates but keeps order, so overlays=" a,
				// b,,a " gives {a, b}.
				final Set<String> members = new LinkedHashSet<String>();
				if (atts.getValue("overlays") != null) {
					for (String member : atts.getValue("overlays").split(",")) {
						if (member.trim().length() > 0) {
							members.add(member.trim());
						}
					}
				}
				((ContainerOverlay) overlay).overlayStates.put(stateId, members);
			} else if (localName.equals("event") && overlay instanceof ContainerOverlay) {
				final OverlayEvent event = new OverlayEvent();
				// Type and handler go through the enums' fromString without a null check of their
				// own.
				event.type = OverlayEvent.Type.fromString(atts.getValue("type"));
				event.handler = OverlayEvent.Handler.fromString(atts.getValue("handler"));
				event.reverseDirection = convertToBoolean(atts.getValue("reverseDirection"));
				((ContainerOverlay) overlay).overlayEvents.add(event);
			} else if (localName.equals("displayBounds") && overlay instanceof SlideshowOverlay) {
				((SlideshowOverlay) overlay).layout.displayBounds = parseRectangleAttributes(atts);
			} else if (localName.equals("button") && overlay instanceof SlideshowOverlay) {
				// Button bounds are relative to the slideshow; convertSlideshow moves them into
				// the slideshow's parent coordinates.
				final SlideshowOverlay.Button button = new SlideshowOverlay.Button();
				button.bounds = parseRectangleAttributes(atts);
				button.defaultId = atts.getValue("defaultId");
				button.targetId = atts.getValue("targetId");
				button.selectedId = atts.getValue("selectedId");
				button.stopEnabled = convertToBoolean(atts.getValue("stopEnabled"));
				((SlideshowOverlay) overlay).layout.buttons.add(button);
			} else if (localName.equals("initialViewport") && overlay instanceof ImagePanOverlay) {
				((ImagePanOverlay) overlay).initialViewport = parseRectangleAttributes(atts);
			} else if (localName.equals("anchorPoint") && overlay instanceof ImagePanOverlay) {
				((ImagePanOverlay) overlay).anchorPoint = new PointF(convertToFloat(atts.getValue("x"), 0.5f), convertToFloat(atts.getValue("y"), 0.5f));
			} else if ((localName.equals("keyword") || localName.equals("blockingKeyword")) && overlay instanceof AdOverlay) {
				// Text content, read at the end tag
			} else if (localName.equals("keyValue") && overlay instanceof AdOverlay) {
				// A keyValue without a key is ignored, and a missing value is stored as "".
				if (atts.getValue("key") != null) {
					((AdOverlay) overlay).keyValues.put(atts.getValue("key"), string(atts, "value", ""));
				}
			} else {
				// Returning false lets onBeginElement try the action and root-child branches
				// before it skips the element.
				return false;
			}
			// Even leaf children push a frame, so that every end tag has one to pop.
			push(localName, item);
			return true;
		}

		// An action element inside onEvent (exactly one) or inside a sequence/parallel group.
		private boolean beginAction(final Frame parent, final String localName, final Attributes atts) throws SAXException {
			final BaseOverlayAction action = createAction(localName, atts);
			// An element that is not an action makes the caller skip it.
			if (action == null) {
				return false;
			}
			// loopCount and the target below apply to any action, groups included where they are
			// OverlayActions.
			action.loopCount = convertToInt(atts.getValue("loopCount"), action.loopCount);
			if (action instanceof OverlayAction) {
				((OverlayAction) action).target = atts.getValue("target");
			}
			if (parent.item instanceof OnEventOverlayBinding) {
				final OnEventOverlayBinding binding = (OnEventOverlayBinding) parent.item;
				// An onEvent holds exactly one action; a second direct action aborts the parse.
				if (binding.action != null) {
					throw new SAXException("More than one action in onEvent; use a sequence or parallel group");
				}
				binding.action = action;
			} else {
				((OverlayActionGroup) parent.item).actions.add(action);
			}
			// Pushed with the action as its item so that a sequence or parallel group can receive
			// the actions nested inside it.
			push(localName, action);
			return true;
		}

		private static BaseOverlayAction createAction(final String name, final Attributes atts) {
			if (name.equals("openLink")) {
				final String uri = atts.getValue("uri");
				// Both flags use the single-argument conversion, so an absent attribute falls back
				// to that helper's default.
				return new OpenLinkAction(uri == null ? null : Uri.parse(uri), convertToBoolean(atts.getValue("requestConfirmation")),
						convertToBoolean(atts.getValue("openInApp")));
			} else if (name.equals("changeState")) {
				final ChangeStateOverlayAction action = new ChangeStateOverlayAction();
				action.state = atts.getValue("state");
				return action;
			} else if (name.equals("nextState") || name.equals("previousState")) {
				// The same action class serves both directions; the flag is true for nextState and
				// false for previousState.
				final NextStateOverlayAction action = new NextStateOverlayAction(name.equals("nextState"));
				action.stopAtEnd = convertToBoolean(atts.getValue("stopAtEnd"), action.stopAtEnd);
				return action;
			} else if (name.equals("playSlideshow")) {
				final PlaySlideshowOverlayAction action = new PlaySlideshowOverlayAction();
				action.stopAtEnd = convertToBoolean(atts.getValue("stopAtEnd"), action.stopAtEnd);
				action.delayInMs = convertToInt(atts.getValue("delayInMs"), action.delayInMs);
				action.reverseDirection = convertToBoolean(atts.getValue("reverseDirection"), action.reverseDirection);
				action.toggle = convertToBoolean(atts.getValue("toggle"), action.toggle);
				action.stateTransitionDurationInMs = convertToInt(atts.getValue("stateTransitionDurationInMs"), action.stateTransitionDurationInMs);
				return action;
			} else if (name.equals("start")) {
				final StartOverlayAction action = new StartOverlayAction();
				action.stopAtEnd = convertToBoolean(atts.getValue("stopAtEnd"), action.stopAtEnd);
				return action;
			} else if (name.equals("stop")) {
				return new StopOverlayAction();
			} else if (name.equals("pause")) {
				return new PauseOverlayAction();
			} else if (name.equals("reset")) {
				return new ResetOverlayAction();
			} else if (name.equals("setProperty")) {
				final SetPropertyOverlayAction action = new SetPropertyOverlayAction();
				action.propertyName = atts.getValue("propertyName");
				action.propertyValue = atts.getValue("propertyValue");
				return action;
			} else if (name.equals("sleep")) {
				final SleepOverlayAction action = new SleepOverlayAction();
				action.timeInMs = convertToInt(atts.getValue("timeInMs"), action.timeInMs);
				return action;
			} else if (name.equals(OverlayActionGroup.Type.SEQUENCE.toString()) || name.equals(OverlayActionGroup.Type.PARALLEL.toString())) {
				final OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(name));
				// The list is created here because beginAction appends the group's child actions
				// to it directly.
				group.actions = new ArrayList<BaseOverlayAction>();
				return group;
			}
			return null;
		}

		// </overlay>: places the assets, converts containers and slideshows, and adds the result to the parent.
		private void endOverlay(final Frame frame, final Frame parent) throws SAXException {
			final Overlay overlay = (Overlay) frame.item;
			// Assets go first, because convertSlideshow reads slideshow.assets and the button
			// images.
			applyAssets(overlay, frame.assets);
			final List<Overlay> results;
			if (overlay instanceof ContainerOverlay) {
				// A container turns into exactly one overlay: a multi-state overlay or a
				// scrollable frame.
				results = Collections.singletonList(convertContainer((ContainerOverlay) overlay, frame.isScrollableFrame));
			} else if (overlay instanceof SlideshowOverlay) {
				// A slideshow expands into several overlays, the multi-state overlay first and
				// then its buttons.
				results = convertSlideshow((SlideshowOverlay) overlay);
			} else {
				results = Collections.singletonList(overlay);
			}
			// Children end before their parent, so they are already in the container's children
			// list when the container itself is converted. An overlay directly under the root
			// frame (null item) goes to the top-level list, in document order.
			if (parent != null && parent.item instanceof ContainerOverlay) {
				((ContainerOverlay) parent.item).children.addAll(results);
			} else {
				_overlays.addAll(results);
			}
		}

		// Hands the asset elements to the overlay by its type and each asset's tag.
		private void applyAssets(final Overlay overlay, final List<OverlayAsset> overlayAssets) {
			// Fallback bounds for assets without a size: the slideshow's display bounds when
			// declared, otherwise the overlay's own bounds.
			final Rect defaultBounds = (overlay instanceof SlideshowOverlay && ((SlideshowOverlay) overlay).layout.displayBounds != null)
					? ((SlideshowOverlay) overlay).layout.displayBounds : overlay.bounds;
			final List<Asset> untagged = new ArrayList<Asset>();
			final List<Asset> play = new ArrayList<Asset>();
			final List<Asset> pause = new ArrayList<Asset>();
			for (OverlayAsset overlayAsset : overlayAssets) {
				final Asset asset = createAsset(overlayAsset, defaultBounds);
				// An absent tag is treated as "" so the comparisons below need no null checks.
				final String tag = overlayAsset.tag == null ? "" : overlayAsset.tag;
				// The order of the checks matters. Type-specific tags come first; a slideshow then
				// takes every asset whatever its tag; play and pause are next; everything else,
				// unknown tags included, counts as untagged.
				if (overlay instanceof ImageOverlay && tag.equals("thumbnail")) {
					((ImageOverlay) overlay).thumbnail = asset;
				} else if (overlay instanceof ButtonOverlay && tag.equals("down")) {
					((ButtonOverlay) overlay).downAsset = asset;
				} else if (overlay instanceof ButtonOverlay && tag.equals("selected")) {
					((ButtonOverlay) overlay).selectedAsset = asset;
				} else if (overlay instanceof ButtonOverlay && tag.equals("disabled")) {
					((ButtonOverlay) overlay).disabledAsset = asset;
				} else if (overlay instanceof HyperlinkOverlay && tag.equals("down")) {
					((HyperlinkOverlay) overlay).downStateAssetUri = asset.uri;
					((HyperlinkOverlay) overlay).downStateAssetSource = asset.source;
				} else if (overlay instanceof SlideshowOverlay) {
					((SlideshowOverlay) overlay).assets.put(overlayAsset.id != null ? overlayAsset.id : overlayAsset.source, asset);
				} else if (tag.equals("play")) {
					play.add(asset);
				} else if (tag.equals("pause")) {
					pause.add(asset);
				} else {
					untagged.add(asset);
				}
			}
			// Overlays that show one image use only the first untagged asset; any further ones are
			// ignored.
			final Asset first = untagged.isEmpty() ? null : untagged.get(0);
			if (overlay instanceof ImageOverlay) {
				((ImageOverlay) overlay).asset = first;
			} else if (overlay instanceof ButtonOverlay) {
				((ButtonOverlay) overlay).normalAsset = first;
			} else if (overlay instanceof HyperlinkOverlay && first != null) {
				((HyperlinkOverlay) overlay).upStateAssetUri = first.uri;
				((HyperlinkOverlay) overlay).upStateAssetSource = first.source;
			} else if (overlay instanceof ImagePanOverlay) {
				((ImagePanOverlay) overlay).asset = first;
			} else if (overlay instanceof ImageSequenceOverlay) {
				// The view reads the first asset, so an empty sequence stays null
				((ImageSequenceOverlay) overlay).assets = untagged.isEmpty() ? null : untagged;
			} else if (overlay instanceof AudioOverlay) {
				((AudioOverlay) overlay).playAssets = play.isEmpty() ? null : play;
				((AudioOverlay) overlay).pauseAssets = pause.isEmpty() ? null : pause;
			} else if (overlay instanceof PanoramaOverlay) {
				// Panorama faces are filled in document order up to the array's length; surplus
				// assets are dropped and missing faces keep their current value.
				final Asset[] faces = ((PanoramaOverlay) overlay).assets;
				for (int i = 0; i < faces.length && i < untagged.size(); ++i) {
					faces[i] = untagged.get(i);
				}
			}
		}

		private Asset createAsset(final OverlayAsset overlayAsset, final Rect defaultBounds) {
			// An asset without a size fills the bounds it is shown in
			Dimension size = overlayAsset.size;
			// For example, an asset without width and height inside a 300x200 overlay gets the
			// size 300x200.
			if (size.isNull() && defaultBounds != null) {
				size = new Dimension(defaultBounds.width(), defaultBounds.height());
			}
			return OverlaysXmlSaxParser.createAsset(overlayAsset.type, resolveAssetUri(_rootUri, overlayAsset.source), overlayAsset.source, size);
		}

		/**
		 * Slideshow buttons answer to the slideshow's id, so a container state listing "show1"
		 * includes both the multi-state overlay "show1" and its buttons "show1/button0" and so on.
		 */
		private String originId(final Overlay overlay) {
			final String origin = _originIds.get(overlay);
			return origin != null ? origin : overlay.id;
		}

		// A container with states becomes a multi-state overlay; any other container, or a "scrollable frame",
		// becomes a scrollable frame.
		private Overlay convertContainer(final ContainerOverlay container, final boolean isScrollableFrame) throws SAXException {
			// The declared scrollable-frame type wins even when states are present; a container
			// without states also becomes a scrollable frame.
			if (!isScrollableFrame && !container.overlayStates.isEmpty()) {
				final MultiStateOverlay mso = new MultiStateOverlay(container.id);
				mso.bounds = container.bounds;
				mso.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
				mso.bindings.addAll(container.bindings);
				mso.hiddenUntilTriggered = container.hiddenUntilTriggered;
				mso.circularViewEnabled = container.circularViewEnabled;
				mso.stateTransitionDuration = container.stateTransitionDuration;
				for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
					final MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), mso);
					// Children keep their document order. A child can be in several states, and a
					// child listed in no state is left out of the multi-state overlay.
					for (Overlay child : container.children) {
						if (entry.getValue().contains(originId(child))) {
							state.children.add(child);
						}
					}
					mso.states.put(state.id, state);
				}
				// Without a defaultState attribute, the first state in mso.states' iteration order
				// is the default.
				mso.defaultState = container.defaultState == null ? mso.states.values().iterator().next() : mso.states.get(container.defaultState);
				if (mso.defaultState == null) {
					// A defaultState that names no declared state aborts the parse.
					throw new SAXException("Unknown default state " + container.defaultState + " in overlay " + container.id);
				}
				// Only changeState events set the swipe behavior; if there are several, the last
				// one wins.
				for (OverlayEvent event : container.overlayEvents) {
					if (event.handler == OverlayEvent.Handler.CHANGE_STATE) {
						if (event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
							mso.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
						} else {
							// Any type that is not a horizontal swipe is treated as vertical.
							mso.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL;
						}
					}
				}
				return mso;
			}

			final ScrollableFrameOverlay frame = new ScrollableFrameOverlay(container.id);
			frame.bounds = container.bounds;
			frame.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
			frame.bindings.addAll(container.bindings);
			frame.children.addAll(container.children);
			frame.showScrollIndicators = container.showScrollIndicators;
			// Scrolling is allowed only along the axes that have a scroll event
			for (OverlayEvent event : container.overlayEvents) {
				// Only scroll-handler events open an axis; changeState events have no effect on a
				// scrollable frame.
				if (event.handler == OverlayEvent.Handler.SCROLL) {
					if (event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
						// As above, any type other than a horizontal swipe opens the vertical
						// axis.
						frame.allowHorizontalScroll = true;
					} else {
						frame.allowVerticalScroll = true;
					}
				}
			}
			// The scrollable area covers the frame itself and all its children, in the frame's coordinates
			frame.scrollableBounds = new Rect(0, 0, frame.bounds.width(), frame.bounds.height());
			for (Overlay child : frame.children) {
				if (child.bounds != null) {
					// Child bounds are relative to the frame, so for a 400x300 frame with a child
					// at (0, 250, 400, 600) the scrollable bounds become (0, 0, 400, 600).
					frame.scrollableBounds.union(child.bounds);
				}
			}
			// Built last because it needs the final scrollable bounds and children.
			frame.overlayChunkGrid = createChunkGrid(frame);
			return frame;
		}

		// A slideshow becomes a multi-state overlay with one image state per slide, shown in the display bounds,
		// followed by one button overlay per slideshow button. Assets named by a button are button images, the
		// others are slides.
		private List<Overlay> convertSlideshow(final SlideshowOverlay slideshow) {
			final List<Overlay> results = new ArrayList<Overlay>();
			// Without displayBounds, slides fill the whole slideshow, in the slideshow's own
			// coordinates.
			final Rect display = slideshow.layout.displayBounds != null ? slideshow.layout.displayBounds
					: new Rect(0, 0, slideshow.bounds.width(), slideshow.bounds.height());

			final MultiStateOverlay mso = new MultiStateOverlay(slideshow.id);
			mso.bounds = new Rect(display);
			// The display bounds are relative to the slideshow. For a slideshow at (100, 50) and
			// display bounds (10, 10, 210, 160), the multi-state overlay sits at (110, 60, 310,
			// 210).
			mso.bounds.offset(slideshow.bounds.left, slideshow.bounds.top);
			mso.contentDescriptionForAutomation = slideshow.contentDescriptionForAutomation;
			// The slides stay hidden until triggered unless defaultSelected is set.
			mso.hiddenUntilTriggered = !slideshow.defaultSelected;
			// Cross-fade time is converted from seconds, so 0.5 becomes 500 ms; without cross-fade
			// the transition takes 0.
			mso.stateTransitionDuration = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000f) : 0;
			// Swiping wraps around unless swipeStop is set.
			mso.circularViewEnabled = !slideshow.swipeStop;
			mso.swipeBehavior = slideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;

			// Asset ids used by any button, as either its normal or its pressed image; these are
			// never made into slides.
			final Set<String> buttonImages = new LinkedHashSet<String>();
			for (SlideshowOverlay.Button button : slideshow.layout.buttons) {
				buttonImages.add(button.defaultId);
				buttonImages.add(button.selectedId);
			}
			final List<String> slides = new ArrayList<String>();
			// Iterates the LinkedHashMap, so slides follow document order before any reversal.
			for (String assetId : slideshow.assets.keySet()) {
				if (!buttonImages.contains(assetId)) {
					slides.add(assetId);
				}
			}
			if (slideshow.reverseImageOrder) {
				Collections.reverse(slides);
			}
			// Each slide becomes a state named after its asset key, holding one image overlay that
			// fills the display. The first slide after any reversal is the default state.
			for (String slide : slides) {
				final MultiStateOverlay.State state = new MultiStateOverlay.State(slide, mso);
				final ImageOverlay image = new ImageOverlay(slideshow.id + "/" + slide);
				image.bounds = new Rect(0, 0, display.width(), display.height());
				image.asset = slideshow.assets.get(slide);
				state.children.add(image);
				mso.states.put(slide, state);
				if (mso.defaultState == null) {
					mso.defaultState = state;
				}
			}

			// Tapping moves to the next slide, and stops at the last one when swipeStop is set.
			if (slideshow.tapEnabled) {
				final OnEventOverlayBinding tap = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
				final NextStateOverlayAction next = new NextStateOverlayAction(true);
				next.stopAtEnd = slideshow.swipeStop;
				tap.action = next;
				mso.bindings.add(tap);
			}
			// Auto-play starts when the overlay enters view; its per-slide time is converted from
			// seconds, so 2.5 becomes 2500 ms.
			if (slideshow.autoStart) {
				final PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
				play.delayInMs = Math.round(slideshow.autoTransitionDuration * 1000f);
				play.stopAtEnd = slideshow.autoPlayStopAtLast;
				play.stateTransitionDurationInMs = mso.stateTransitionDuration;
				play.loopCount = slideshow.loopCount;
				final OnEventOverlayBinding enter = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
				// A positive start delay puts a sleep before play in a sequence; for example, 1.2
				// s becomes a sleep of 1200 ms.
				if (slideshow.autoStartDelay > 0) {
					final SleepOverlayAction sleep = new SleepOverlayAction();
					sleep.timeInMs = Math.round(slideshow.autoStartDelay * 1000f);
					enter.action = group(OverlayActionGroup.Type.SEQUENCE, sleep, play);
				} else {
					enter.action = play;
				}
				mso.bindings.add(enter);
			}
			// The multi-state overlay comes before the buttons, so within the parent the buttons
			// sit above it in z order.
			results.add(mso);

			for (int i = 0; i < slideshow.layout.buttons.size(); ++i) {
				final SlideshowOverlay.Button button = slideshow.layout.buttons.get(i);
				// Button ids are derived from the slideshow id plus their index, for example
				// "show1/button0".
				final ButtonOverlay buttonOverlay = new ButtonOverlay(slideshow.id + "/button" + i);
				buttonOverlay.bounds = new Rect(button.bounds);
				// Moved by the slideshow's offset, like the multi-state overlay, so the button
				// sits in the same coordinates as it.
				buttonOverlay.bounds.offset(slideshow.bounds.left, slideshow.bounds.top);
				buttonOverlay.normalAsset = slideshow.assets.get(button.defaultId);
				buttonOverlay.downAsset = slideshow.assets.get(button.selectedId);

				final ChangeStateOverlayAction change = new ChangeStateOverlayAction();
				change.target = slideshow.id;
				// The slideshow's id is also the id of the multi-state overlay, and targetId names
				// one of its states, that is, a slide key.
				change.state = button.targetId;
				final OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
				if (button.stopEnabled) {
					final StopOverlayAction stop = new StopOverlayAction();
					stop.target = slideshow.id;
					// With stopEnabled, auto-play is stopped before the slide changes.
					click.action = group(OverlayActionGroup.Type.SEQUENCE, stop, change);
				} else {
					click.action = change;
				}
				buttonOverlay.bindings.add(click);

				// The button looks pressed while the slideshow shows its slide
				final MatchOverlayBinding selected = new MatchOverlayBinding();
				// The binding reads the multi-state overlay's "state" property and sets the
				// button's "selected" property to "true" or "false".
				selected.target = slideshow.id;
				selected.attributeToMatch = "state";
				selected.valueToMatch = button.targetId;
				selected.attributeToSet = "selected";
				selected.valueToSetIfMatch = "true";
				selected.valueToSetIfNoMatch = "false";
				buttonOverlay.bindings.add(selected);

				// Records where the button came from so that container states listing the
				// slideshow id also pick it up (see originId).
				_originIds.put(buttonOverlay, slideshow.id);
				results.add(buttonOverlay);
			}
			return results;
		}

		/**
		 * Builds a sequence or parallel group from the given actions, in the order given.
		 */
		private static OverlayActionGroup group(final OverlayActionGroup.Type type, final BaseOverlayAction... actions) {
			final OverlayActionGroup group = new OverlayActionGroup(type);
			group.actions = new ArrayList<BaseOverlayAction>();
			Collections.addAll(group.actions, actions);
			return group;
		}

		/**
		 * Returns the attribute's value, or the given default when the attribute is absent.
		 */
		private static String string(final Attributes atts, final String name, final String defaultValue) {
			final String value = atts.getValue(name);
			return value != null ? value : defaultValue;
		}
	}

	/**
	 * The [column][row] grid of the frame's chunks (one frame size each, from the top-left of the scrollable
	 * bounds), each cell holding the children that intersect it (never null).
	 */
	static Overlay[][][] createChunkGrid(final ScrollableFrameOverlay frame) {
		// Each chunk is one frame size. For a 400x300 frame with scrollable bounds (0, 0, 400,
		// 700), this gives 1 column and ceil(700 / 300) = 3 rows, and row 2 covers (0, 600, 400,
		// 900).
		final int chunkWidth = frame.bounds.width();
		final int chunkHeight = frame.bounds.height();
		final Rect scrollable = frame.scrollableBounds;
		// A frame of zero width or height still gets one column or row, so the grid is never
		// empty.
		final int columns = chunkWidth > 0 ? Math.max(1, (int) Math.ceil((double) scrollable.width() / chunkWidth)) : 1;
		final int rows = chunkHeight > 0 ? Math.max(1, (int) Math.ceil((double) scrollable.height() / chunkHeight)) : 1;
		final Overlay[][][] grid = new Overlay[columns][rows][];
		// One list is reused for all cells; toArray gives each cell its own array.
		final List<Overlay> cell = new ArrayList<Overlay>();
		for (int column = 0; column < columns; ++column) {
			for (int row = 0; row < rows; ++row) {
				// Chunks start at the top-left of the scrollable bounds, which may be negative
				// when a child lies above or to the left of the frame.
				final Rect chunk = new Rect(scrollable.left + column * chunkWidth, scrollable.top + row * chunkHeight,
						scrollable.left + (column + 1) * chunkWidth, scrollable.top + (row + 1) * chunkHeight);
				cell.clear();
				for (Overlay child : frame.children) {
					if (child.bounds != null && Rect.intersects(chunk, child.bounds)) {
						cell.add(child);
					}
				}
				grid[column][row] = cell.toArray(new Overlay[cell.size()]);
			}
		}
		return grid;
	}

	/**
	 * Builds the asset model for a file of the article: PDF sources may end with "#page" (1-based, default 1).
	 */
	static Asset createAsset(final AssetType type, final Uri uri, final String source, final Dimension size) {
		switch (type) {
		case PDF: {
			// For example, "mag.pdf#4" gives page 4 and "mag.pdf" gives page 1.
			final Matcher matcher = PDF_PAGE_PATTERN.matcher(source);
			return new PdfAsset(uri, source, matcher.find() ? Integer.parseInt(matcher.group(1)) : 1, size);
		}
		case HTML:
			return new HtmlAsset(uri, source, size);
		// Every type other than PDF and HTML becomes a raster asset.
		default:
			return new RasterAsset(uri, source, size);
		}
	}

	/**
	 * Parses the stream with the handler. The stream is not closed here.
	 */
	static void parse(final InputStream in, final OverlaysHandler handler) throws ParserConfigurationException, SAXException, IOException {
		// A new factory per call, so no parser state carries over between documents.
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// localName is filled only with namespace processing
			factory.setFeature("http://xml.org/sax/features/namespaces", true);
		} catch (SAXException e) {
			// Not supported
		}
		try {
			// Loading of external entities is turned off where the factory supports these
			// features; otherwise the parser's defaults apply.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException | SAXException e) {
			// Not supported
		}
		final SAXParser parser = factory.newSAXParser();
		// The stream is left open; both readers close it in their finally blocks.
		parser.parse(in, handler);
	}

	/**
	 * Parses an overlays XML stream (root tag overlays) into its top-level overlays. The stream is not closed here.
	 */
	static List<Overlay> parseOverlaysXml(final InputStream in, final Uri rootUri) throws ParserConfigurationException, SAXException, IOException {
		// Uses the base handler with the "overlays" root, so no pages or other root children are
		// accepted.
		final OverlaysHandler handler = new OverlaysHandler(rootUri, OVERLAYS_TAG);
		parse(in, handler);
		// Only the top-level overlays are returned; nested ones are reachable through their
		// parents.
		return handler._overlays;
	}
}
