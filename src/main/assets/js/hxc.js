(function () {
    // A video the page starts plays in the app's player instead
    if (window.sy_hxc_on) return;
    window.sy_hxc_on = true;
    document.addEventListener('play', function (e) {
        var v = e.target, src = v.currentSrc || v.src || (v.querySelector('source') || {}).src;
        if (!src || /^blob:/.test(src)) return;
        v.pause();
        window.bclsClient.playUrl(src, location.href);
    }, true);
})();
