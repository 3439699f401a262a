// ConcurrentExecuter runs script functions on worker threads; results come back in a queue.
function square(x) {
	return x * x;
}

function testConcurrent() {
	var executer = new ConcurrentExecuter(2);
	var queue = executer.newResultQueue();
	for (var i = 1; i <= 4; i++)
		executer.execute(i, queue, square, i);
	var sum = 0;
	for (var n = 0; n < 4; n++) {
		var result = queue.poll(10, java.util.concurrent.TimeUnit.SECONDS);
		check(result != null, "ConcurrentExecuter result " + n);
		sum += Number(result.get());
	}
	executer.close();
	check(sum == 30, "ConcurrentExecuter sum of squares");
}
