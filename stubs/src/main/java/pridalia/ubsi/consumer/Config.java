// 替身: UBSI客户端库的配置
package pridalia.ubsi.consumer;

import java.util.Map;

import pridalia.ubsi.common.Util;

public class Config {
    public Consumer consumer;           // 正在使用的参数
    public Consumer consumer_restart;   // 配置文件中的参数, 下次启动时生效
    public Map<String, String> consumer_comment = Util.toMap("redis_host", "Redis地址", "redis_port", "Redis端口",
            "timeout", "缺省的请求超时(秒)");

    public static class Consumer {
        public String redis_host = "localhost";
        public int redis_port = 6379;
        public int timeout = 10;
    }

    public static class Log {
        public LogOpt options;
        public LogAccess[] consumer;    // 需要记录访问日志的服务
    }

    public static class LogOpt {
        public String level = "info";   // 最低输出级别: debug, info, warn, error
    }

    public static class LogAccess {
        public String service;
        public String entry;            // null表示所有接口
    }

    public static class LogFile {
        public String name;
        public boolean folder;
        public long size;
        public long time;
    }
}
