/* The native side of the ORMMA API. window.ormmaview keeps what the ad view reports through fireChangeEvent, hands
   the view's events on to its listener (set by ormma.js), and carries the creative's calls to window.ORMMABridge. */
(function() {
	var view = window.ormmaview = {
		properties: {},
		listener: null,
		fireChangeEvent: function(changes) {
			for (var key in changes)
				view.properties[key] = changes[key];
			dispatch('change', changes);
		},
		fireShakeEvent: function() {
			dispatch('shake');
		},
		fireErrorEvent: function(message, action) {
			dispatch('error', message, action);
		}
	};

	function dispatch(kind, a, b) {
		if (view.listener)
			view.listener(kind, a, b);
	}

	['activate', 'deactivate', 'show', 'hide', 'close', 'resize', 'expand', 'open', 'openMap', 'playAudio',
			'playVideo', 'loadingCompleted'].forEach(function(name) {
		view[name] = function() {
			var bridge = window.ORMMABridge;
			return bridge[name].apply(bridge, arguments);
		};
	});
})();
