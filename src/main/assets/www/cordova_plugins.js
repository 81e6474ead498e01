// Plugin scripts loaded by cordova.js. Each "file" line must end with the closing quote and a
// comma: the app reads these lines to serve the files from its assets.
cordova.define("cordova/plugin_list", function (require, exports, module) {
    module.exports = [
        {
            "id": "cqm.application",
            "file": "plugins/cqm/application.js",
            "clobbers": ["cqm.application"]
        },
        {
            "id": "cqm.context",
            "file": "plugins/cqm/context.js",
            "clobbers": ["cqm.context"]
        },
        {
            "id": "cqm.device",
            "file": "plugins/cqm/device.js",
            "clobbers": ["cqm.device"]
        },
        {
            "id": "cqm.entitlement",
            "file": "plugins/cqm/entitlement.js",
            "clobbers": ["cqm.entitlement"]
        },
        {
            "id": "cqm.user",
            "file": "plugins/cqm/user.js",
            "clobbers": ["cqm.user"]
        }
    ];
});
