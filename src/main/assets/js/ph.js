(function () {
    // A video the page starts plays in the app's player; a stream source falls back to the page's media URL
    if (window.sy_ph_on) return;
    window.sy_ph_on = true;
    function pageMedia() {
        var m = document.documentElement.innerHTML.match(/"videoUrl":"(https?:[^"]+?\.(?:m3u8|mp4)[^"]*)"/);
        return m ? m[1].replace(/\\\//g, '/') : null;
    }
    document.addEventListener('play', function (e) {
        var src = e.target.currentSrc || e.target.src;
        if (!src || /^blob:/.test(src)) src = pageMedia();
        if (!src) return;
        e.target.pause();
        window.bclsClient.playUrl(src, location.href);
    }, true);
})();
