// cqm.entitlement: the CQMEntitlement plugin. Errors are numeric codes.
cordova.define("cqm.entitlement", function (require, exports, module) {
    var exec = require("cordova/exec");

    function call(action, args, success, error) {
        exec(success, error, "CQMEntitlement", action, args);
    }

    module.exports = {
        // success([{productId, label, description, price, offerType, subscriptionType, isFree}])
        getOffers: function (collectionName, success, error) {
            call("getOffers", [collectionName], success, error);
        },
        purchaseOffer: function (productId, success, error) {
            call("purchaseOffer", [productId], success, error);
        },
        // success({subscriptionOffers, subscriptionState})
        getSubscriptionInfo: function (success, error) {
            call("getSubscriptionInfo", [], success, error);
        },
        restorePurchases: function (success, error) {
            call("restorePurchases", [], success, error);
        }
    };
});
