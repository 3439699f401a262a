// Included once per scope by main.js (the second include of the same file is skipped).
var includeCount = (typeof includeCount == "undefined") ? 1 : includeCount + 1;

function check(cond, what) {
	if (!cond)
		throw new Error("check failed: " + what);
	uaLog.debug("ok: %s", what);
}

function uasysHome() {
	return String(Packages.com.norvilix.ualib.syslib.Environment.UASYS_HOME());
}
