(function () {
    var bridge = window.inova_android_vrvsdk;
    var callbacks = {};
    var nextId = 0;
    var scrollListeners = {};
    var deviceListeners = {};
    var visibilityListeners = {};

    function register(callback) {
        var id = 'cb' + (nextId++);
        callbacks[id] = callback;
        return id;
    }

    function parse(json) {
        try {
            return typeof json === 'string' ? JSON.parse(json) : json;
        } catch (e) {
            return json;
        }
    }

    function each(map, value) {
        for (var id in map) {
            try {
                map[id](value);
            } catch (e) {
            }
        }
    }

    function subscribe(map, listener, call) {
        var id = register(listener);
        map[id] = listener;
        call(id);
        return id;
    }

    window.vrvsdk = {
        getStyling: function (cb) { bridge.getStyling(register(cb)); },
        requestNewBounds: function (bounds, attributes, cb) {
            bridge.requestNewBounds(JSON.stringify(bounds), JSON.stringify(attributes || {}), register(cb));
        },
        userLocation: function (cb) { bridge.userLocation(register(cb)); },
        share: function (service, text, url, imageUrl, cb) { bridge.share(service, text, url, imageUrl, register(cb)); },
        setTouchIgnoreZones: function (zones, cb) { bridge.setTouchIgnoreZones(JSON.stringify(zones), register(cb)); },
        subscribeScrollDataListener: function (listener) {
            return subscribe(scrollListeners, listener, function (id) { bridge.subscribeScrollDataListener(id); });
        },
        unsubscribeScrollDataListener: function (id) { delete scrollListeners[id]; bridge.unsubscribeScrollDataListener(id); },
        sendScrollDataEvent: function (cb) { bridge.sendScrollDataEvent(register(cb)); },
        canOpen: function (intentUri, cb) { bridge.canOpen(intentUri, register(cb)); },
        setWindowTransparent: function (cb) { bridge.setWindowTransparent(register(cb)); },
        getDeviceAttributes: function (cb) { bridge.getDeviceAttributes(register(cb)); },
        subscribeDeviceAttributesListener: function (listener) {
            return subscribe(deviceListeners, listener, function (id) { bridge.subscribeDeviceAttributesListener(id); });
        },
        unsubscribeDeviceAttributesListener: function (id) { delete deviceListeners[id]; bridge.unsubscribeDeviceAttributesListener(id); },
        isVisible: function () { return bridge.isVisible(); },
        getDefaultVisibility: function () { return bridge.getDefaultVisibility(); },
        subscribeVisibilityChangeListener: function (listener) {
            return subscribe(visibilityListeners, listener, function (id) { bridge.subscribeVisibilityChangeListener(id); });
        },
        unsubscribeVisibilityChangeListener: function (id) { delete visibilityListeners[id]; bridge.unsubscribeVisibilityChangeListener(id); },
        scheduleLocalNotification: function (text, isoUtcDate, cb) { bridge.scheduleLocalNotification(text, isoUtcDate, register(cb)); },
        getMediaPlaybackRequiresUserAction: function (cb) { bridge.getMediaPlaybackRequiresUserAction(register(cb)); },
        executeStandardCallback: function (result, id) {
            var cb = callbacks[id];
            if (cb && !scrollListeners[id] && !deviceListeners[id] && !visibilityListeners[id]) {
                delete callbacks[id];
            }
            if (cb) {
                cb(parse(result));
            }
        },
        executeRequestNewBoundsCallback: function (result, errorMessage, bounds, id) {
            var cb = callbacks[id];
            delete callbacks[id];
            if (cb) {
                cb(result, errorMessage, parse(bounds));
            }
        },
        executeScrollEventListeners: function (data) { each(scrollListeners, parse(data)); },
        executeDeviceAttributesListeners: function (data) { each(deviceListeners, parse(data)); },
        executeVisibilityChangeListeners: function (data) { each(visibilityListeners, parse(data)); }
    };
})();
