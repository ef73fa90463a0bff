// Called by FlexibleUiHandler.applyDetailsCssBridge.
// With a header view above the story (applyRules), the header keeps no bottom padding and the
// story below it (isSecond) no top padding.
function setBodyPadding(top, right, bottom, left, applyRules, isSecond) {
    var style = document.body.style;
    style.paddingTop = (applyRules && isSecond) ? '0px' : top;
    style.paddingRight = right;
    style.paddingBottom = (applyRules && !isSecond) ? '0px' : bottom;
    style.paddingLeft = left;
}

// Arguments: text decoration, colour, background colour and, optionally, display; empty means keep.
function setATagStyle(decoration, color, background, display) {
    var links = document.getElementsByTagName('a');
    for (var i = 0; i < links.length; i++) {
        var style = links[i].style;
        if (decoration) style.textDecoration = decoration;
        if (color) style.color = color;
        if (background) style.backgroundColor = background;
        if (display) style.display = display;
    }
}
