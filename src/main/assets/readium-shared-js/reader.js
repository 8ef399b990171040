/*
 * ReadiumSDK.reader and ReaderApp for reader.html, in their plainest working form. The book's
 * package comes from openBook (rootUrl + spine items, as org.readium.sdk.android.Package.toJSON
 * gives it); each spine item is shown in the iframe and cut into pages by CSS columns one screen
 * wide. A position is the first visible element as a CFI path "/4/<step>...:0" in the item.
 * Every answer goes back through window.LauncherUI (see reader.ReadiumJSApi).
 */
var ReadiumSDK = {};
var ReaderApp = {};

(function () {
    var THEMES = [["#ffffff", "#000000"], ["#f4ecd8", "#5b4636"], ["#d9e6d3", "#1e2a1a"], ["#1e1e1e", "#cccccc"]];
    var pkg = null, settings = {}, index = 0, page = 0, pageCount = 1, theme = 0, sentences = [];
    var frame = null;

    function ui(name, arg) {
        var bridge = window.LauncherUI;
        if (bridge && bridge[name]) {
            if (arguments.length > 1) bridge[name](arg); else bridge[name]();
        }
    }

    function doc() { return frame.contentDocument; }
    function width() { return frame.clientWidth || window.innerWidth; }
    function items() { return pkg ? pkg.spine.items : []; }

    function spineIndexOf(idref) {
        var list = items();
        for (var i = 0; i < list.length; i++) if (list[i].idref === idref) return i;
        return -1;
    }

    function spineIndexOfHref(href) {
        var list = items(), file = (href || "").split("#")[0].split("/").pop();
        for (var i = 0; i < list.length; i++) if (list[i].href.split("/").pop() === file) return i;
        return -1;
    }

    // CFI steps of an element below <html>: each step is 2 * (element position + 1).
    function cfiOf(el) {
        var path = "";
        while (el && el.parentElement) {
            var n = 0, s = el;
            while ((s = s.previousElementSibling)) n++;
            path = "/" + (2 * (n + 1)) + path;
            el = el.parentElement;
        }
        return path + ":0";
    }

    function elementOf(cfi) {
        var steps = (cfi || "").split(":")[0].split("/"), el = doc().documentElement;
        for (var i = 1; i < steps.length && el; i++) {
            var n = parseInt(steps[i].replace(/\[.*\]/, ""), 10) / 2 - 1;
            el = el.children[n];
        }
        return el;
    }

    function firstVisible() {
        var all = doc().body.getElementsByTagName("*"), left = page * width();
        for (var i = 0; i < all.length; i++) {
            var r = all[i].getBoundingClientRect();
            if (all[i].children.length === 0 && r.right + left > left && r.left + left >= left) return all[i];
        }
        return doc().body;
    }

    function position() {
        return {idref: items()[index].idref, contentCFI: cfiOf(firstVisible())};
    }

    function layout() {
        var d = doc();
        if (!d || !d.body) return;
        var body = d.body, w = width(), gap = settings.columnGap || 0;
        d.documentElement.style.height = frame.clientHeight + "px";
        d.documentElement.style.overflow = "hidden";
        body.style.margin = "0";
        body.style.height = "100%";
        body.style.fontSize = (settings.fontSize || 100) + "%";
        body.style.columnWidth = (w - gap) + "px";
        body.style.columnGap = gap + "px";
        body.style.webkitColumnWidth = body.style.columnWidth;
        body.style.webkitColumnGap = body.style.columnGap;
        var fonts = window.readiumFontFaces || [], font = fonts[(settings.fontSelection || 0) - 1];
        body.style.fontFamily = font ? "'" + font.fontFamily + "'" : "";
        if (font && !d.getElementById("reader-font")) {
            var link = d.createElement("link");
            link.id = "reader-font"; link.rel = "stylesheet"; link.href = "/readium-shared-js/" + font.url;
            d.head.appendChild(link);
        }
        pageCount = Math.max(1, Math.ceil(body.scrollWidth / w));
        paintTheme();
    }

    function paintTheme() {
        var d = doc();
        if (!d || !d.body) return;
        d.body.style.backgroundColor = THEMES[theme][0];
        d.body.style.color = THEMES[theme][1];
        document.body.style.backgroundColor = THEMES[theme][0];
    }

    function report() {
        ui("onPaginationChanged", JSON.stringify({paginationInfo: {
            pageProgressionDirection: pkg.spine.direction === "rtl" ? "rtl" : "ltr",
            isFixedLayout: items()[index].rendition_layout === "pre-paginated",
            openPages: [{idref: items()[index].idref, spineItemIndex: index,
                spineItemPageIndex: page, spineItemPageCount: pageCount}]}}));
    }

    function show(p) {
        page = Math.max(0, Math.min(p, pageCount - 1));
        doc().documentElement.scrollLeft = page * width();
        doc().body.scrollLeft = page * width();
        report();
    }

    // Opens spine item i at a page (-1: the last one), an element CFI or an anchor.
    function load(i, p, cfi, anchor) {
        if (i < 0 || i >= items().length) return;
        var same = i === index && doc() && doc().body && frame.getAttribute("data-idref") === items()[i].idref;
        index = i;
        var place = function () {
            layout();
            var target = cfi ? elementOf(cfi) : anchor ? doc().getElementById(anchor) : null;
            if (target) p = Math.floor((target.getBoundingClientRect().left + page * width()) / width());
            show(p < 0 ? pageCount - 1 : p);
        };
        if (same) { place(); return; }
        frame.onload = function () {
            frame.setAttribute("data-idref", items()[i].idref);
            ui("onContentLoaded");
            ui("onPageLoaded");
            ui("onIsMediaOverlayAvailable", "false");
            place();
        };
        frame.src = pkg.rootUrl + items()[i].href;
    }

    ReadiumSDK.reader = {
        openBook: function (data) {
            pkg = data["package"];
            settings = data.settings || {};
            var r = data.openPageRequest || {};
            var i = r.idref ? spineIndexOf(r.idref) : r.contentRefUrl ? spineIndexOfHref(r.contentRefUrl) : 0;
            var anchor = r.contentRefUrl && r.contentRefUrl.indexOf("#") >= 0 ? r.contentRefUrl.split("#")[1] : null;
            frame.removeAttribute("data-idref");
            load(i < 0 ? 0 : i, r.spineItemPageIndex || 0, r.elementCfi, anchor);
        },
        updateSettings: function (s) {
            settings = s || {};
            var cfi = doc() && doc().body ? cfiOf(firstVisible()) : null;
            layout();
            if (cfi) load(index, 0, cfi);
            ui("onSettingsApplied");
        },
        openPageLeft: function () {
            var rtl = pkg.spine.direction === "rtl";
            rtl ? this._next() : this._prev();
        },
        openPageRight: function () {
            var rtl = pkg.spine.direction === "rtl";
            rtl ? this._prev() : this._next();
        },
        _next: function () {
            if (page < pageCount - 1) show(page + 1); else load(index + 1, 0);
        },
        _prev: function () {
            if (page > 0) show(page - 1); else load(index - 1, -1);
        },
        bookmarkCurrentPage: function () { return JSON.stringify(position()); },
        // the plain page plays no media overlays
        toggleMediaOverlay: function () { ui("onMediaOverlayStatusChanged", JSON.stringify({isPlaying: false})); },
        playMediaOverlay: function () { ui("onMediaOverlayStatusChanged", JSON.stringify({isPlaying: false})); },
        resetMediaOverlay: function () {}
    };

    function pageSentences() {
        var text = [], all = doc().body.getElementsByTagName("*"), w = width();
        for (var i = 0; i < all.length; i++) {
            var r = all[i].getBoundingClientRect();
            if (all[i].children.length === 0 && r.left >= 0 && r.left < w) text.push(all[i]);
        }
        return text;
    }

    ReaderApp.requestBookmarkPage = function () {
        ui("returnBookmarkPage", JSON.stringify(position()) + "//" + (doc().title || items()[index].idref));
    };
    ReaderApp.requestFirstVisibleCfi = function () { ui("returnFirstVisibleCfi", JSON.stringify(position())); };
    ReaderApp.afterPageChanged = function () {
        paintTheme();
        var images = doc().getElementsByTagName("img");
        for (var i = 0; i < images.length; i++) {
            images[i].onclick = function () { ui("Img_Tag_Click_Event", this.src); };
        }
    };
    ReaderApp.applyTheme = function (t) { theme = t >= 0 && t < THEMES.length ? t : 0; paintTheme(); };
    ReaderApp.requestTtsInfo = function () { sentences = pageSentences(); ui("returnTTSInfo", sentences.length); };
    ReaderApp.requestTtsText = function (i) { ui("returnTTSTextString", sentences[i] ? sentences[i].textContent : ""); };
    ReaderApp.highlightTtsText = function (i) { if (sentences[i]) sentences[i].style.backgroundColor = "#ffff66"; };
    ReaderApp.clearTtsHighlight = function (i) { if (sentences[i]) sentences[i].style.backgroundColor = ""; };

    window.addEventListener("load", function () {
        frame = document.getElementById("epub-frame");
        ui("onReaderInitialized");
    });
})();
