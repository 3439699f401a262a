// FILE and fopen: write a file, append to it, read it back.
function testFiles() {
	var name = java.io.File.createTempFile("script_test", ".txt").getPath();
	var out = new FILE(name, "w");
	out.println("first line");
	out.printf("%s=%d\n", "count", 3);
	out.close();

	var app = fopen(name, "a");
	app.println("appended");
	app.close();

	var input = fopen(name, "r");
	check(input.readLine() == "first line", "FILE readLine");
	check(input.readLine() == "count=3", "FILE printf");
	check(input.readLine() == "appended", "fopen append");
	check(input.readLine() == null, "FILE end of file");
	input.close();
	new java.io.File(name)["delete"]();
}
