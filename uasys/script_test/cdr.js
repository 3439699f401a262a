// JsTextCdrReader reads a CDR text file into HashMaps keyed by the field names.
function testCdrReader() {
	var reader = new JsTextCdrReader(uasysHome() + "/script_test/data/sample.cdr");
	reader.delimiter = "|";
	reader.fieldNames = ["caller", "callee", "duration"];
	check(reader.delimiter == "|" && reader.fieldNames.join(",") == "caller,callee,duration", "JsTextCdrReader properties");
	var total = 0, count = 0;
	while (reader.hasNext()) {
		var rec = reader.next();
		total += Number(rec.duration);
		count++;
	}
	check(count == 3 && total == 185, "JsTextCdrReader records");
}
