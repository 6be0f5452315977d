/* The ORMMA API a creative calls (window.ormma), on top of window.ormmaview. */
(function() {
	var view = window.ormmaview, props = view.properties;
	var listeners = {}, expandProperties = {}, loaded = false;

	// the keys of a change and the events that carry them, with the events' arguments
	var changeEvents = {
		state: ['stateChange', function(v) { return [v]; }],
		size: ['sizeChange', function(v) { return [v.width, v.height]; }],
		screenSize: ['screenChange', function(v) { return [v.width, v.height]; }],
		network: ['networkChange', function(v) { return [v != 'offline', v]; }],
		orientation: ['orientationChange', function(v) { return [v]; }],
		heading: ['headingChange', function(v) { return [v]; }],
		tilt: ['tiltChange', function(v) { return [v.x, v.y, v.z]; }],
		keyboardState: ['keyboardChange', function(v) { return [v]; }]
	};

	function fire(event, args) {
		(listeners[event] || []).slice().forEach(function(listener) {
			listener.apply(null, args);
		});
	}

	view.listener = function(kind, a, b) {
		if (kind == 'change') {
			for (var key in a)
				if (changeEvents[key])
					fire(changeEvents[key][0], changeEvents[key][1](a[key]));
		} else if (kind == 'shake') {
			fire('shake', []);
		} else {
			fire('error', [a, b]);
		}
	};

	function play(method, url, properties) {
		properties = properties || {};
		view[method](url, JSON.stringify(properties.position || {}), JSON.stringify(properties));
	}

	window.ormma = {
		addEventListener: function(event, listener) {
			var list = listeners[event] = listeners[event] || [];
			if (list.length == 0)
				view.activate(event);
			list.push(listener);
		},
		removeEventListener: function(event, listener) {
			var list = listeners[event] || [];
			var i = listener ? list.indexOf(listener) : 0;
			if (i < 0 || list.length == 0)
				return;
			list.splice(i, listener ? 1 : list.length);
			if (list.length == 0)
				view.deactivate(event);
		},
		supports: function(feature) {
			return (props.supports || []).indexOf(feature) >= 0;
		},
		getState: function() { return props.state || 'default'; },
		getSize: function() { return props.size; },
		getMaxSize: function() { return props.maxSize; },
		getScreenSize: function() { return props.screenSize; },
		getDefaultPosition: function() { return props.defaultPosition; },
		getOrientation: function() { return props.orientation; },
		getNetwork: function() { return props.network; },
		getHeading: function() { return props.heading; },
		getTilt: function() { return props.tilt; },
		getKeyboardState: function() { return props.keyboardState; },
		getExpandProperties: function() { return expandProperties; },
		setExpandProperties: function(properties) { expandProperties = properties || {}; },
		show: function() { view.show(); },
		hide: function() { view.hide(); },
		close: function() { view.close(); },
		resize: function(width, height) { view.resize(width, height); },
		expand: function(dimensions, url) {
			view.expand(JSON.stringify(dimensions), url || null, JSON.stringify(expandProperties));
		},
		open: function(url, controls) {
			controls = controls || [];
			view.open(url, controls.indexOf('back') >= 0, controls.indexOf('forward') >= 0,
					controls.indexOf('refresh') >= 0);
		},
		openMap: function(poi, fullscreen) { view.openMap(poi, !!fullscreen); },
		playAudio: function(url, properties) { play('playAudio', url, properties); },
		playVideo: function(url, properties) { play('playVideo', url, properties); },
		// tells the ad view that the creative has loaded; the bridge also calls it 5 s after the scripts are in
		loadingCompleted: function() {
			if (!loaded) {
				loaded = true;
				view.activate('loadingCompleted');
			}
		}
	};

	view.loadingCompleted();
	if (typeof window.ORMMAReady == 'function')
		window.ORMMAReady();
})();
