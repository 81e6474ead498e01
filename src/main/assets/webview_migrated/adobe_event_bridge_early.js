/*
 * Injected when a migrated page starts loading, so its own scripts find adobeDPS.Gesture and its
 * navigationChangedSignal in place. adobe_event_bridge.js adds the touch reporting once the page
 * has loaded.
 */
(function () {
    var dps = window.adobeDPS = window.adobeDPS || {};
    var gesture = dps.Gesture = dps.Gesture || {};
    if (gesture.navigationChangedSignal) {
        return;
    }
    var handlers = [];
    gesture.navigationChangedSignal = {
        add: function (handler) {
            if (handlers.indexOf(handler) < 0) {
                handlers.push(handler);
            }
        },
        remove: function (handler) {
            var index = handlers.indexOf(handler);
            if (index >= 0) {
                handlers.splice(index, 1);
            }
        },
        dispatch: function () {
            var args = arguments;
            handlers.slice().forEach(function (handler) {
                handler.apply(null, args);
            });
        }
    };
})();
