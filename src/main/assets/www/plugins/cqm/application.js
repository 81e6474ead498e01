// cqm.application: the CQMApplication plugin.
cordova.define("cqm.application", function (require, exports, module) {
    var exec = require("cordova/exec");

    module.exports = {
        // success({id, version, runtimeVersion, isSocialSharingEnabled, isAppSearchEnabled, pushNotificationToken})
        getApplicationInfo: function (success, error) {
            exec(success, error, "CQMApplication", "getApplicationInfo", []);
        },
        // Stays registered for later changes.
        watchApplicationInfo: function (success, error) {
            exec(success, error, "CQMApplication", "watchApplicationInfo", []);
        }
    };
});
