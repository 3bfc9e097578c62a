(function () {
    window.sy_change_style_ids = function (selectors) {
        var style = document.createElement('style');
        style.textContent = selectors.map(function (s) { return s + '{display:none!important}'; }).join('\n');
        (document.head || document.documentElement).appendChild(style);
    };
    // Sends each id and class once per document
    var seen = window.sy_seen_ids || (window.sy_seen_ids = {});
    function collect() {
        var ids = [], classes = [], nodes = document.querySelectorAll('[id],[class]');
        for (var i = 0; i < nodes.length; i++) {
            var n = nodes[i], cl = n.classList || [];
            if (n.id && !seen['#' + n.id]) { seen['#' + n.id] = 1; ids.push(n.id); }
            for (var j = 0; j < cl.length; j++) {
                if (!seen['.' + cl[j]]) { seen['.' + cl[j]] = 1; classes.push(cl[j]); }
            }
        }
        if (ids.length || classes.length) window.bclsClient.getIdsClasses(ids.join(','), classes.join(','));
    }
    if (document.readyState === 'complete') collect(); else window.addEventListener('load', collect);
    if (window.sy_ids_observer) return;
    // DOM changes trigger a scan at most once per time limit (ms)
    var limit = SYTIMESLIMIT, timer = null;
    window.sy_ids_observer = new MutationObserver(function () {
        if (timer) return;
        timer = setTimeout(function () { timer = null; collect(); }, limit);
    });
    window.sy_ids_observer.observe(document.documentElement, { childList: true, subtree: true, attributes: true, attributeFilter: ['id', 'class'] });
})();
