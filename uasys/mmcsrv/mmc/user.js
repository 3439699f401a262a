// MML commands of the sample block MMCSRV; data/mmc_table.txt gives their msgIds and parameters.
// MmcServer calls command dis-user-info as disUserInfo(message) and sends the returned reply.

function disUserInfo(message) {
	var reply = message.getResponse(1, 0);
	reply.setStr(0, "user " + message.getStr(message.getParaIdx("USER_ID")));
	return reply;
}

function addUserPoint(message) {
	var point = message.getInt(message.getParaIdx("POINT"));
	if (point < 0) throw new Error("negative point " + point);
	var reply = message.getResponse(1, 0);
	reply.setStr(0, message.getStr(message.getParaIdx("USER_ID")) + " +" + point);
	reply.setInt(1, point * 2);
	return reply;
}

// GRADE is an enum: getStr gives its label from MMC_TABLE
function chgUserGrade(message) {
	var reply = message.getResponse(1, 0);
	reply.setStr(0, message.getStr(message.getParaIdx("USER_ID")) + " grade " + message.getStr(message.getParaIdx("GRADE")));
	return reply;
}
