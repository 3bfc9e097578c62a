(function () {
    // Share links (with their access code) in the address and the page go to the bridge as JSON
    var re = /https?:\/\/(?:115|115cdn)\.com\/s\/([0-9a-z]+)(?:[^\s"'<]*?password=([0-9a-z]+))?/gi;
    var text = location.href + ' ' + (document.body ? document.body.innerHTML : ''), m, seen = {}, list = [];
    while ((m = re.exec(text))) {
        if (seen[m[1]]) continue;
        seen[m[1]] = 1;
        list.push({ url: m[0].replace(/&amp;/g, '&'), code: m[1], password: m[2] || '' });
    }
    if (list.length) window.bclsClient.add115(JSON.stringify(list));
})();
