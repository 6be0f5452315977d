// window.tad for creatives: the TadController methods of the tadBridge object that MraidView registers.
(function () {
	if (window.tad) return;
	var bridge = window.tadBridge;
	window.tad = {
		canOpenUri: function (uri) { return bridge.canOpenUri(uri); },
		downloadApplication: function (p) { bridge.downloadApplication(typeof p === 'string' ? p : JSON.stringify(p)); },
		getAppVersionCode: function (pkg) { return bridge.getAppVersionCode(pkg); },
		getAppVersionName: function (pkg) { return bridge.getAppVersionName(pkg); },
		getClientId: function () { return bridge.getClientId(); },
		getDeviceId: function () { return bridge.getDeviceId(); },
		getGoogleAdvertisingId: function () { return bridge.getGoogleAdvertisingId(); },
		getSdkVersion: function () { return bridge.getSdkVersion(); },
		sendEventCode: function (code) { bridge.sendEventCode(code); },
		sendEventCodeWithProducts: function (code, products) { bridge.sendEventCodeWithProducts(code, products); },
		redirectEventCode: function (code, url) { bridge.redirectEventCode(code, url); },
		redirectEventCodeWithProducts: function (code, products, url) { bridge.redirectEventCodeWithProducts(code, products, url); },
		storePicture: function (url, name, type) { bridge.storePicture(url, name || '', type || ''); }
	};
})();
