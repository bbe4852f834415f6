/*
 * JSON shapes used by the controller API, saved in the config file and written to the register.
 */
package pridalia.ubsi.rest;

import java.util.Map;

import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Config;

public class Struct {
    public static class Acl {  // ACL的白名单
        public String default_auth;             // 默认权限: r=读授权, w=写授权
        public Map<String, String> spec_auth;   // 特别地址授权, ACL将更新该IP的授权
    }

    public static class RestConfig {  // 本Restful程序的运行配置
        public String url;                      // 访问地址
        public boolean gateway;                 // 是否启用转发功能
    }

    public static class ConfigFile extends RestConfig {  // 保存在配置文件的参数
        public Acl acl;
    }

    /**
     * restful_comment is sent with the combined config as field descriptions, next to the consumer
     * fields inherited from Config.
     */
    public static class AllConfig extends Config {
        public RestConfig restful;
        public Map<String, String> restful_comment = Util.toMap("url", "访问地址", "gateway", "是否允许转发");
    }

    public static class LogConfig {  // 日志参数
        public Config.LogOpt options;
        public Config.LogAccess[] consumer;
    }

    /**
     * Value Starter writes under RunUrl on every scheduled run and returns through the register
     * endpoint.
     */
    public static class Register {
        public boolean gateway;      // 是否允许转发
        public long timestamp;       // 更新时间戳(毫秒)
    } 
}
