/*
 * Injected when a page has finished loading. window.open hands the URL, made absolute against the
 * page, to the viewer (_adobedps_native_overlay.openInNewWindow), which opens navto:/goto: links in
 * the viewer, web and file pages in its browser, and anything else in another app.
 */
(function () {
    if (window.__dpsNewWindows || !window._adobedps_native_overlay) {
        return;
    }
    window.__dpsNewWindows = true;

    var nativeOverlay = window._adobedps_native_overlay;
    window.open = function (url) {
        if (url) {
            var link = document.createElement("a");
            link.href = String(url);
            nativeOverlay.openInNewWindow(link.href);
        }
        return null;
    };
})();
