// MML command of the sample block MMCSRV that reaches the database of sys.conf [RATING].

function disDbTime(message) {
	var rec = new DBConnection("RATING").fetchOne("select now() as db_time");
	var reply = message.getResponse(1, 0);
	reply.setStr(0, "db time " + rec.db_time);
	return reply;
}
