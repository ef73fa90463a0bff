function vrvInlineAdRect() {
    var place = document.getElementById('vrv_inline_ad');
    if (!place) {
        return null;
    }
    var r = place.getBoundingClientRect();
    return {x: r.left + window.pageXOffset, y: r.top + window.pageYOffset, width: r.width, height: r.height};
}

function reportAdPosition() {
    var rect = vrvInlineAdRect();
    if (rect && window.MiddleAdAndroidBridge) {
        MiddleAdAndroidBridge.onImageSizeKnown(JSON.stringify(rect));
    }
}

function bodyOnLoad(report) {
    if (report) {
        reportAdPosition();
    }
    window.addEventListener('resize', function () {
        if (window.MiddleAdAndroidBridge) {
            MiddleAdAndroidBridge.onResized();
        }
    });
}

function inlineAdLoaded(width, height) {
    var place = document.getElementById('vrv_inline_ad');
    if (!place || !window.MiddleAdAndroidBridge) {
        return;
    }
    var start = place.offsetHeight;
    var steps = 10;
    var step = 0;
    var timer = setInterval(function () {
        step++;
        var h = Math.round(start + (height - start) * step / steps);
        place.style.height = h + 'px';
        MiddleAdAndroidBridge.onAnimationTick(width, h);
        if (step >= steps) {
            clearInterval(timer);
            reportAdPosition();
            MiddleAdAndroidBridge.onAnimationEnd();
        }
    }, 30);
}
