// 替身: UBSI容器的运行信息
package pridalia.ubsi.container;

import java.util.Map;

import pridalia.ubsi.consumer.Context;

public class Info {
    public static class Controller {
        public String java_version;
        public String os_name;
        public String run_path;
        public int processors;
        public int memory_free;      // MB
        public int memory_total;     // MB
        public int threads;
        public Map<String, Map<String, Context.Statistic>> consumer_statistics;  // 服务 -> 接口 -> 统计
    }
}
