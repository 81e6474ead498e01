/*
 * Injected when a page has finished loading. Reports the page's touches to the viewer through
 * _adobedps_native_overlay.jsEvent(type, scrollX, scrollY, deltaX, deltaY, consumed), so it can
 * decide whether a drag scrolls the page or turns the viewer's page: the scroll offsets are those
 * of the touched element's scrolled container (or the window), the deltas the finger's move since
 * the last event, and consumed tells whether the page called preventDefault.
 *
 * Also sets up adobeDPS.Gesture: navigationChangedSignal (the viewer dispatches it with the new
 * state when the page turns viewer navigation on or off) and the page's calls to the viewer
 * (adobeDPSHTMLNative).
 */
(function () {
    if (window.__dpsEventBridge || !window._adobedps_native_overlay) {
        return;
    }
    window.__dpsEventBridge = true;

    var nativeOverlay = window._adobedps_native_overlay;

    function Signal() {
        this._handlers = [];
    }
    Signal.prototype.add = function (handler) {
        if (this._handlers.indexOf(handler) < 0) {
            this._handlers.push(handler);
        }
    };
    Signal.prototype.remove = function (handler) {
        var index = this._handlers.indexOf(handler);
        if (index >= 0) {
            this._handlers.splice(index, 1);
        }
    };
    Signal.prototype.dispatch = function () {
        var args = arguments;
        this._handlers.slice().forEach(function (handler) {
            handler.apply(null, args);
        });
    };

    var dps = window.adobeDPS = window.adobeDPS || {};
    var gesture = dps.Gesture = dps.Gesture || {};
    gesture.navigationChangedSignal = gesture.navigationChangedSignal || new Signal();

    var navigation = window.adobeDPSHTMLNative;
    if (navigation) {
        gesture.setViewerNavigationEnabled = function (enabled) {
            return navigation.setViewerNavigationEnabled(!!enabled);
        };
        gesture.isViewerNavigationEnabled = function () {
            return navigation.isViewerNavigationEnabled();
        };
        gesture.relinquishCurrentGesture = function () {
            return navigation.relinquishCurrentGesture();
        };
        gesture.toggleNavigationUI = function () {
            return navigation.toggleNavigationUI();
        };
    }

    function scrollOffsets(element) {
        for (var node = element; node && node.nodeType === 1; node = node.parentNode) {
            if (node.scrollLeft > 0 || node.scrollTop > 0) {
                return { x: Math.round(node.scrollLeft), y: Math.round(node.scrollTop) };
            }
        }
        return { x: Math.round(window.pageXOffset), y: Math.round(window.pageYOffset) };
    }

    var lastX = 0;
    var lastY = 0;

    function report(event) {
        var touch = event.changedTouches && event.changedTouches[0];
        var deltaX = 0;
        var deltaY = 0;
        if (touch) {
            if (event.type !== "touchstart") {
                deltaX = Math.round(touch.clientX - lastX);
                deltaY = Math.round(touch.clientY - lastY);
            }
            lastX = touch.clientX;
            lastY = touch.clientY;
        }
        var offsets = scrollOffsets(event.target);
        nativeOverlay.jsEvent(event.type, offsets.x, offsets.y, deltaX, deltaY, !!event.defaultPrevented);
    }

    ["touchstart", "touchmove", "touchend", "touchcancel", "touchleave"].forEach(function (type) {
        document.addEventListener(type, report, false);
    });
})();
