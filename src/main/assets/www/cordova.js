/*
 * Page side of the web views' plugin bridge (stand-in for the Cordova framework's cordova.js).
 *
 * cordova.exec(success, error, service, action, args) sends a call to the native plugin that
 * res/xml/config.xml names as service, through the _cordovaNative bridge object. The native side
 * answers through cordova.callbackFromNative(callbackId, status, message, keepCallback):
 * status 1 calls success(message), 0 calls nothing, any other calls error(message); the callback
 * stays registered while keepCallback is true.
 *
 * cordova_plugins.js lists the plugin scripts under plugins/. They are loaded after this file,
 * each module's exports is set at the window paths of its "clobbers", then "deviceready" fires on
 * document (also for listeners added later).
 */
(function () {
    "use strict";

    if (window.cordova) {
        return;
    }

    var STATUS_NO_RESULT = 0;
    var STATUS_OK = 1;

    var callbacks = {};
    var nextCallbackId = 1;
    var factories = {};
    var modules = {};
    var deviceReady = false;

    function define(id, factory) {
        if (factories.hasOwnProperty(id) || modules.hasOwnProperty(id)) {
            throw new Error("cordova: module " + id + " is already defined");
        }
        factories[id] = factory;
    }

    function require(id) {
        if (modules.hasOwnProperty(id)) {
            return modules[id].exports;
        }
        if (!factories.hasOwnProperty(id)) {
            throw new Error("cordova: module " + id + " is not defined");
        }
        var module = { id: id, exports: {} };
        modules[id] = module;
        var factory = factories[id];
        delete factories[id];
        factory(require, module.exports, module);
        return module.exports;
    }

    function exec(success, error, service, action, args) {
        var callbackId = service + nextCallbackId++;
        var argsJson = JSON.stringify(args || []);
        if (typeof success === "function" || typeof error === "function") {
            callbacks[callbackId] = { success: success, error: error };
        }
        if (!window._cordovaNative) {
            setTimeout(function () {
                callbackFromNative(callbackId, -1, "No native bridge", false);
            }, 0);
            return;
        }
        window._cordovaNative.exec(service, action, callbackId, argsJson);
    }

    function callbackFromNative(callbackId, status, message, keepCallback) {
        var callback = callbacks[callbackId];
        if (!callback) {
            return;
        }
        if (!keepCallback) {
            delete callbacks[callbackId];
        }
        try {
            if (status === STATUS_OK) {
                if (typeof callback.success === "function") {
                    callback.success(message);
                }
            } else if (status !== STATUS_NO_RESULT) {
                if (typeof callback.error === "function") {
                    callback.error(message);
                }
            }
        } catch (e) {
            console.error("cordova: callback " + callbackId + " failed: " + e);
        }
    }

    function clobber(path, value) {
        var parts = path.split(".");
        var target = window;
        for (var i = 0; i < parts.length - 1; i++) {
            target = target[parts[i]] = target[parts[i]] || {};
        }
        target[parts[parts.length - 1]] = value;
    }

    function fireDeviceReady(plugins) {
        plugins.forEach(function (entry) {
            try {
                var exports = require(entry.id);
                (entry.clobbers || []).forEach(function (path) {
                    clobber(path, exports);
                });
            } catch (e) {
                console.error("cordova: plugin " + entry.id + " failed: " + e);
            }
        });
        deviceReady = true;
        var event = document.createEvent("Event");
        event.initEvent("deviceready", false, false);
        document.dispatchEvent(event);
    }

    function loadScript(url, done) {
        var script = document.createElement("script");
        script.src = url;
        script.onload = done;
        script.onerror = function () {
            console.error("cordova: cannot load " + url);
            done();
        };
        (document.head || document.documentElement).appendChild(script);
    }

    function loadPlugins(base) {
        loadScript(base + "cordova_plugins.js", function () {
            var plugins = [];
            try {
                plugins = require("cordova/plugin_list");
            } catch (e) {
                console.error(String(e));
            }
            var pending = plugins.length;
            if (pending === 0) {
                fireDeviceReady(plugins);
            }
            plugins.forEach(function (entry) {
                loadScript(base + entry.file, function () {
                    if (--pending === 0) {
                        fireDeviceReady(plugins);
                    }
                });
            });
        });
    }

    // Listeners added after deviceready still get it.
    var addEventListener = document.addEventListener;
    document.addEventListener = function (type, listener, options) {
        if (type === "deviceready" && deviceReady) {
            setTimeout(function () {
                var event = document.createEvent("Event");
                event.initEvent("deviceready", false, false);
                if (typeof listener === "function") {
                    listener.call(document, event);
                } else if (listener && typeof listener.handleEvent === "function") {
                    listener.handleEvent(event);
                }
            }, 0);
            return;
        }
        return addEventListener.call(document, type, listener, options);
    };

    window.cordova = {
        exec: exec,
        define: define,
        require: require,
        callbackFromNative: callbackFromNative
    };
    define("cordova/exec", function (require, exports, module) {
        module.exports = exec;
    });

    // The plugin list and plugin files sit next to this script.
    var script = document.currentScript;
    if (!script) {
        var scripts = document.getElementsByTagName("script");
        for (var i = scripts.length - 1; i >= 0 && !script; i--) {
            if (/cordova\.js(?:[?#]|$)/.test(scripts[i].src)) {
                script = scripts[i];
            }
        }
    }
    var src = script ? script.src : "";
    var end = src.search(/cordova\.js(?:[?#]|$)/);
    loadPlugins(end >= 0 ? src.substring(0, end) : "");
})();
