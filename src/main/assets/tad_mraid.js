// window.mraid for creatives, over the tadBridge object that MraidView registers (MraidController methods).
(function () {
	if (window.mraid) return;
	var bridge = window.tadBridge;
	var state = 'loading', viewable = false, listeners = {};
	var resizeProperties = { width: 0, height: 0 };
	function fire(event, args) {
		(listeners[event] || []).slice().forEach(function (l) { l.apply(null, args || []); });
	}
	window.mraid = {
		getVersion: function () { return '2.0'; },
		getState: function () { return state; },
		isViewable: function () { return viewable; },
		addEventListener: function (event, l) { (listeners[event] = listeners[event] || []).push(l); },
		removeEventListener: function (event, l) {
			listeners[event] = (listeners[event] || []).filter(function (x) { return l && x !== l; });
		},
		open: function (url) { bridge.open(url); },
		close: function () { bridge.close(); },
		expand: function (url) { bridge.expand(url || ''); },
		useCustomClose: function (custom) { bridge.useCustomClose(!!custom); },
		setResizeProperties: function (p) { resizeProperties = p; },
		getResizeProperties: function () { return resizeProperties; },
		resize: function () { bridge.resize(resizeProperties.width, resizeProperties.height); },
		playVideo: function (url) { bridge.playVideo(url); },
		createCalendarEvent: function (p) {
			bridge.createCalendarEvent(p.summary || '', p.description || '', p.location || '',
				String(new Date(p.start).getTime()), String(new Date(p.end || p.start).getTime()));
		},
		storePicture: function (url) { bridge.storePicture(url, '', ''); },
		supports: function (feature) { return feature === 'calendar' || feature === 'inlineVideo'; },
		// Called by MraidView.
		_setState: function (s) { state = s; fire('stateChange', [s]); },
		_setViewable: function (v) { viewable = v; fire('viewableChange', [v]); },
		_fireReady: function () { fire('ready'); }
	};
})();
