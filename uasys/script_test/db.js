// DBConnection on the sys.conf section RATING: statements with parameters, records, a batch updater.
function testDB() {
	var db = new DBConnection("RATING");
	db.executeUpdate("create table if not exists js_sample (id int primary key, name varchar(32), amount int)");
	db.executeUpdate("delete from js_sample");
	check(db.executeUpdate("insert into js_sample values (?, ?, ?)", 1, "alice", 100) == 1, "executeUpdate with parameters");
	db.executeUpdate("insert into js_sample values (?, ?, ?)", 2, "bob", 200);

	var batch = db.prepareBatchUpdater(1, "insert into js_sample values (?, ?, ?)");
	for (var i = 3; i <= 5; i++) {
		batch.setObject(1, i);
		batch.setObject(2, "user" + i);
		batch.setObject(3, i * 10);
		batch.addBatch();
	}
	batch.close();

	var list = db.fetchList("select * from js_sample where amount < ? order by id", 100);
	check(list != null && list.length == 3, "fetchList");
	check(list[0].name == "user3" && list[0].getColumnNames().length == 3, "DBRecord columns");
	var one = db.fetchOne("select name, amount from js_sample where id = ?", 2);
	check(one.name == "bob" && one.amount == 200, "fetchOne");
	check(db.fetchOne("select * from js_sample where id = ?", 99) == null, "fetchOne without a row");

	var rs = db.executeQuery("select count(*) from js_sample where name like ?", "user%");
	check(rs.next() && rs.getInt(1) == 3, "executeQuery");
	rs.close();
	db.executeUpdate("drop table js_sample");
}
