package com.bratanex.auth.example;

import com.alibaba.fastjson.JSON;
import com.bratanex.auth.server.DataServer;
import com.bratanex.auth.server.Server;
import com.haitsoft.framework.data.bean.DaoResult;
import com.haitsoft.framework.data.bean.Hex;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Runs one function on the data center, under -Dhait.config=example/client.properties:
 * arguments funcId and its parameters as JSON text. Calls it once directly and once in a thread.
 */
public class DataServerExample {

	public static void main(String[] args) throws InterruptedException {
		// Both arguments are required: args[0] is the funcId and args[1] the parameters as JSON
		// text; fewer than two throws before any call.
		DaoResult daoResult = DataServer.doFunction(args[0], args[1]);
		System.out.println("doFunction: " + JSON.toJSONString(daoResult));

		final CountDownLatch returned = new CountDownLatch(1);
		DataServer.doFunctionInThead(args[0], Hex.parseParams(args[1]), new Server.AsynReturn() {
			@Override
			public void onReturn(DaoResult result, Map source) {
				System.out.println("doFunctionInThead: " + JSON.toJSONString(result));
				returned.countDown();
			}
		});
		// Waits with no timeout, so main blocks forever if the callback never fires.
		returned.await();
	}
}
