(function () {
    // Element hiding: one rule per selector, so a bad selector drops only itself
    var rules = [SY_AD_RULES];
    if (rules.length) {
        var style = document.createElement('style');
        style.textContent = rules.map(function (r) { return r + '{display:none!important}'; }).join('\n');
        (document.head || document.documentElement).appendChild(style);
    }
    if (!SY_INTERCEPT_URL || window.sy_intercept_on) return;
    window.sy_intercept_on = true;
    // Requests the bridge refuses are dropped
    function allowed(url) { return window.bclsClient.checkXhrUrlInject(String(url)); }
    var open = XMLHttpRequest.prototype.open, send = XMLHttpRequest.prototype.send;
    XMLHttpRequest.prototype.open = function (method, url) {
        this.sy_blocked = !allowed(url);
        return open.apply(this, arguments);
    };
    XMLHttpRequest.prototype.send = function () {
        if (this.sy_blocked) return;
        return send.apply(this, arguments);
    };
    if (window.fetch) {
        var fetch0 = window.fetch;
        window.fetch = function (input) {
            if (!allowed(input && input.url ? input.url : input)) return Promise.reject(new TypeError('blocked'));
            return fetch0.apply(this, arguments);
        };
    }
})();
