// 替身: UBSI客户端库的Redis连接
package pridalia.ubsi.common;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisUtil {
    static JedisPool Pool = null;

    // 连接Redis, 连接不上时保持未初始化
    public static void init(String host, int port) {
        if (Pool != null) {
            Pool.close();
            Pool = null;
        }
        JedisPool pool = new JedisPool(host, port);
        try (Jedis jedis = pool.getResource()) {
            jedis.ping();
            Pool = pool;
        }
        catch (Exception e) {
            pool.close();
        }
    }

    public static boolean isInited() {
        return Pool != null;
    }

    public static Jedis getJedis() {
        return Pool.getResource();
    }
}
