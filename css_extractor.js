/*
 * Read by WebVisual.getPageHtmlCheckpoint from the folder Automix is started in, and run in the page with
 * arguments[0] the list of the page's elements and arguments[1] the comparison mode (LAYOUT, STRICT, TEXT,
 * IMAGE, COMPARE or FIGMA). It returns, as a JSON string, for each element: its index in the list, its
 * "dimension" as "x, y, w, h" (page pixels), its "items" (the element's attributes, its tag and, where the
 * element holds text of its own, "text") and its "style" (the computed styles that STRICT compares).
 */
var elements = arguments[0];
var mode = String(arguments[1]).toUpperCase();
var STYLES = ['color', 'background-color', 'font-family', 'font-size', 'font-weight', 'display', 'visibility'];
var result = [];
for (var index = 0; index < elements.length; index++) {
    var element = elements[index];
    var rect = element.getBoundingClientRect();
    var items = { tag: element.tagName.toLowerCase() };
    for (var a = 0; a < element.attributes.length; a++) {
        items[element.attributes[a].name] = element.attributes[a].value;
    }
    var text = '';
    for (var n = 0; n < element.childNodes.length; n++) {
        if (element.childNodes[n].nodeType === Node.TEXT_NODE) {
            text += element.childNodes[n].textContent;
        }
    }
    text = text.replace(/\s+/g, ' ').trim();
    if (text) {
        items.text = text;
    }
    var style = {};
    if (mode === 'STRICT') {
        var computed = window.getComputedStyle(element);
        for (var s = 0; s < STYLES.length; s++) {
            style[STYLES[s]] = computed.getPropertyValue(STYLES[s]);
        }
    }
    result.push({
        index: index,
        dimension: [rect.left + window.scrollX, rect.top + window.scrollY, rect.width, rect.height]
            .map(Math.round).join(', '),
        items: items,
        style: style
    });
}
return JSON.stringify(result);
