// Sample scripts of the runtime home. ScriptFramework.main evaluates every *.js here in one
// module scope and calls main(); each check throws, so a failing host object stops the run.
include("lib/check.js");
include("lib/check.js");

function main() {
	testBasics();
	testFiles();
	testDates();
	testConcurrent();
	testCdrReader();
	testDB();
	testRuleDB();
	uaLog.info("script_test: all checks passed");
	return "ok";
}
