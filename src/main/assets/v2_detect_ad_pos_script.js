// Reports the inline ad container's position to MiddleAdAndroidBridge (MiddleAdDetailsHandler).
var INLINE_AD_CONTAINER_ID = 'vrv-inline-ad-container-300x250';
var INLINE_AD_HEIGHT = 250;
function bodyOnLoad(isMraidAd) {
    getInlineFragmentOffset();
}

function getInlineFragmentOffset() {
    var container = document.getElementById(INLINE_AD_CONTAINER_ID);
    if (!container || typeof MiddleAdAndroidBridge === 'undefined') {
        return;
    }
    var rect = container.getBoundingClientRect();
    var scrollY = window.pageYOffset || 0;
    var scrollX = window.pageXOffset || 0;
    MiddleAdAndroidBridge.onImageSizeKnown(JSON.stringify({
        top: Math.round(rect.top + scrollY),
        bottom: Math.round(rect.bottom + scrollY),
        left: Math.round(rect.left + scrollX),
        right: Math.round(rect.right + scrollX)
    }));
}

function canShowAd() {
    getInlineFragmentOffset();
}

// The native ad has loaded: open its place in the page and report the new position.
function setMiddleMraidAdLoadedSize(deviceInfo) {
    var container = document.getElementById(INLINE_AD_CONTAINER_ID);
    if (container) {
        container.style.width = '300px';
        container.style.height = INLINE_AD_HEIGHT + 'px';
    }
    getInlineFragmentOffset();
}
