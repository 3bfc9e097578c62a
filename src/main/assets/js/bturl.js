(function () {
    // Magnet and torrent links of the page go to the bridge; it answers with their names
    var anchors = document.querySelectorAll('a[href]'), links = [];
    for (var i = 0; i < anchors.length; i++) {
        var h = anchors[i].href;
        if (/^magnet:|\.torrent($|\?)/i.test(h) && links.indexOf(h) < 0) links.push(h);
    }
    function onClick(url) {
        return function (e) { e.preventDefault(); window.bclsClient.seeFindTorrentInfo(url); };
    }
    window.parse_bcls_findTorrent = function (text) {
        var found = JSON.parse(text);
        for (var i = 0; i < anchors.length; i++) {
            for (var j = 0; j < found.length; j++) {
                if (anchors[i].href !== found[j].url) continue;
                anchors[i].title = found[j].name;
                anchors[i].onclick = onClick(found[j].url);
            }
        }
    };
    if (links.length) window.bclsClient.bcls_findTorrent(JSON.stringify(links));
})();
