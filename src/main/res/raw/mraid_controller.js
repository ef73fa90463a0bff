(function () {
    var bridge = window.inova_android_mraid;
    var listeners = {};

    function fire(event, args) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            try {
                list[i].apply(null, args);
            } catch (e) {
            }
        }
    }

    function parse(json) {
        return json ? JSON.parse(json) : {};
    }

    window.mraid = {
        getVersion: function () { return bridge.getVersion(); },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
            bridge.onAddEventListener();
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            for (var i = list.length - 1; i >= 0; i--) {
                if (!listener || list[i] === listener) {
                    list.splice(i, 1);
                }
            }
            bridge.onRemoveEventListener();
        },
        getState: function () { return bridge.getState(); },
        getPlacementType: function () { return bridge.getPlacementType(); },
        isViewable: function () { return bridge.isViewable(); },
        expand: function (url) {
            if (url === undefined) {
                bridge.expand();
            } else {
                bridge.expand(url);
            }
        },
        resize: function () { bridge.resize(); },
        close: function () { bridge.close(); },
        open: function (url) { bridge.open(url); },
        useCustomClose: function (value) { bridge.useCustomClose(!!value); },
        getExpandProperties: function () { return parse(bridge.getExpandProperties()); },
        setExpandProperties: function (p) { bridge.setExpandProperties(JSON.stringify(p)); },
        getResizeProperties: function () { return parse(bridge.getResizeProperties()); },
        setResizeProperties: function (p) { bridge.setResizeProperties(JSON.stringify(p)); },
        getOrientationProperties: function () { return parse(bridge.getOrientationProperties()); },
        setOrientationProperties: function (p) { bridge.setOrientationProperties(JSON.stringify(p)); },
        getMaxSize: function () { return parse(bridge.getMaxSize()); },
        getScreenSize: function () { return parse(bridge.getScreenSize()); },
        getCurrentPosition: function () { return parse(bridge.getCurrentPosition()); },
        getDefaultPosition: function () { return parse(bridge.getDefaultPosition()); },
        supports: function (feature) { return bridge.supports(feature); },
        storePicture: function (url) { bridge.storePicture(url); },
        createCalendarEvent: function (p) { bridge.createCalendarEvent(JSON.stringify(p)); },
        playVideo: function (url) { bridge.playVideo(url); },
        notifyReadyEventListeners: function () { fire('ready', []); },
        notifyErrorEventListeners: function (message, action) { fire('error', [message, action]); },
        notifyStateChangeEventListeners: function (state) { fire('stateChange', [state]); },
        notifyViewableChangeEventListeners: function (viewable) { fire('viewableChange', [viewable]); },
        notifySizeChangeEventListeners: function (width, height) { fire('sizeChange', [width, height]); }
    };
})();
