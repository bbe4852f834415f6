/*
 * Caches token lookups in a shared static map keyed by the token string. Repeated requests skip
 * the remote checkToken call until an entry is older than timeout minutes. check returns an empty
 * Token for a blank token or a null service reply, and refetches and stores an absent or stale
 * entry. A fresh hit may start a background thread that runs clear, at most once a minute as
 * guarded by timestampClear under the buffer lock.
 */
package pridalia.rest.ubsi.script;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Context;

class Token { //token的临时存储
	static int timeout = 10; //有效超时时间（分钟），应用初始化时赋值
	static ConcurrentMap<String, Token> buffer = new ConcurrentHashMap<String, Token>();
	static long timestampClear = System.currentTimeMillis(); //最近一次清除超时token的时间
	
	String user; //token对应的用户名
	List<String> roles = new ArrayList<String>();
	String domain;
	long timestamp;
	
	static Token check(String token) throws Exception {
		Token res = new Token();
		token = Util.checkEmpty(token);
		if ( token == null )
			return res;

		Token buf = buffer.get(token);
		// For example, with timeout 10, an entry stamped 601000 ms ago counts as stale and is
		// fetched again.
		if ( buf == null || System.currentTimeMillis() - buf.timestamp > 60000L * timeout ) {
			Context context = Context.request("pridalia.ubsi.script", new Object[] {"checkToken", token});
			Map<?,?> map = (Map<?,?>)context.call();
			if ( map == null )
				return res;
			
			res.user = (String)map.get("user");
			res.roles = (List)map.get("roles");
			res.domain = (String)map.get("domain");
			res.timestamp = System.currentTimeMillis();
			buffer.put(token, res);
		} else {
			synchronized(buffer) { //每分钟执行token清除操作
				long t = System.currentTimeMillis();
				if ( t - timestampClear > 60000L ) {
					timestampClear = t;
					new Thread(new Runnable() {
						@Override
						public void run() {
							clear();
						}
					}).start();
				}
			}
			return buf;
		}
		
		return res;
	}
	
	static void clear() {
		Set<String> timeouts = new HashSet<String>(); //超时的token
		
		long t = System.currentTimeMillis();
		for ( Map.Entry<String, Token> entry : buffer.entrySet() ) {
			// This is the same expiry test as in check, so clear removes only entries that check
			// would refetch anyway.
			if ( t - entry.getValue().timestamp > 60000L * timeout )
				timeouts.add(entry.getKey());
		}

		for ( String key : timeouts ) {
			buffer.remove(key);
		}
	}
}
