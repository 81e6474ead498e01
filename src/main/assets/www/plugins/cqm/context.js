// cqm.context: the CQMContext plugin. Entity types: "article", "banner", "dynamicBanner",
// "collection". Errors are numeric codes.
cordova.define("cqm.context", function (require, exports, module) {
    var exec = require("cordova/exec");

    function call(action, args, success, error) {
        exec(success, error, "CQMContext", action, args);
    }

    function orNull(value) {
        return value === undefined ? null : value;
    }

    module.exports = {
        // success({type, entity, collection, nextEntity, previousEntity})
        getInfo: function (success, error) {
            call("getInfo", [], success, error);
        },
        // success({pageNumber, totalPageCount})
        getContentLocation: function (success, error) {
            call("getContentLocation", [], success, error);
        },
        // The image functions answer with a file: URL.
        getThumbnailImage: function (width, height, entityId, success, error) {
            call("getThumbnailImage", [width, height, entityId], success, error);
        },
        getBackgroundImage: function (width, height, entityId, success, error) {
            call("getBackgroundImage", [width, height, entityId], success, error);
        },
        getSocialSharingImage: function (width, height, entityId, success, error) {
            call("getSocialSharingImage", [width, height, entityId], success, error);
        },
        getEntity: function (entityName, entityType, forceUpdate, success, error) {
            call("getEntity", [entityName, entityType, !!forceUpdate], success, error);
        },
        // success({hasNextPage, entities, parentId, parentVersion, parentVisibilityHash})
        getChildren: function (parentId, parentVersion, parentVisibilityHash, success, error) {
            call("getChildren", [parentId, parentVersion, orNull(parentVisibilityHash)], success, error);
        },
        getNextPage: function (parentId, parentVersion, parentVisibilityHash, success, error) {
            call("getNextPage", [parentId, parentVersion, orNull(parentVisibilityHash)], success, error);
        },
        // entities: [[entityType, entityName], ...]; success([{entityName, isEntitled}])
        getEntitlementInfo: function (entities, success, error) {
            call("getEntitlementInfo", [entities], success, error);
        },
        // success({isSavable, downloadPercent, downloadState})
        getEntityStatus: function (entityName, entityType, success, error) {
            call("getEntityStatus", [entityName, entityType], success, error);
        },
        // success is called with progress ({rawEntity, downloadPercent, downloadState}) until saved.
        saveEntity: function (entityName, entityType, silent, success, error) {
            call("saveEntity", [entityName, entityType, !!silent], success, error);
        },
        archiveEntity: function (entityName, entityType, success, error) {
            call("archiveEntity", [entityName, entityType], success, error);
        },
        getSavedEntities: function (success, error) {
            call("getSavedEntities", [], success, error);
        }
    };
});
