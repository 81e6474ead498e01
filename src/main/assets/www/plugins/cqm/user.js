// cqm.user: the CQMUser plugin. Errors are numeric codes.
cordova.define("cqm.user", function (require, exports, module) {
    var exec = require("cordova/exec");

    function call(action, args, success, error) {
        exec(success, error, "CQMUser", action, args);
    }

    module.exports = {
        // success({isAuthenticated, authToken})
        getUserInfo: function (success, error) {
            call("getUserInfo", [], success, error);
        },
        // success is called on every sign-in, sign-out and token change.
        watchUserInfo: function (success, error) {
            call("watchUserInfo", [], success, error);
        },
        launchSignInUX: function (success, error) {
            call("launchSignInUX", [], success, error);
        },
        signOut: function (success, error) {
            call("signOut", [], success, error);
        },
        refreshSignIn: function (success, error) {
            call("refreshSignIn", [], success, error);
        },
        setAuthToken: function (token, success, error) {
            call("setAuthToken", [token], success, error);
        }
    };
});
