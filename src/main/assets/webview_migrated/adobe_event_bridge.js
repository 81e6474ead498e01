/*
 * Injected when a migrated page has finished loading. Reports the page's touches to the viewer
 * through _adobedps_native_overlay.jsEvent(type, scrollX, scrollY, deltaX, deltaY, consumed): the
 * scroll offsets of the touched element's scrolled container (or the window), the finger's move
 * since the last event, and whether the page called preventDefault. Migrated pages keep viewer
 * navigation on, so there are no navigation calls here.
 */
(function () {
    if (window.__dpsEventBridge || !window._adobedps_native_overlay) {
        return;
    }
    window.__dpsEventBridge = true;

    var nativeOverlay = window._adobedps_native_overlay;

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
