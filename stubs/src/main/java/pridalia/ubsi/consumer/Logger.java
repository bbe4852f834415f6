// 替身: UBSI客户端库的日志
package pridalia.ubsi.consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Logger {
    static final String LOG_PATH = "pridalia.ubsi.logs";   // 日志目录, 每天一个子目录
    static final List<String> LEVELS = Arrays.asList("debug", "info", "warn", "error");
    static String AppAddr;   // 应用的访问地址
    static String AppType;   // 应用的类型

    String appType;
    String appId;

    Logger(String appType, String appId) {
        this.appType = appType;
        this.appId = appId;
    }

    public void error(String tips, Exception e) {
        write("error", tips, e.toString());
    }

    void write(String level, String tips, String text) {
        Config.LogOpt options = Context.getLogConfig().options;
        if (options != null && LEVELS.indexOf(level) < LEVELS.indexOf(options.level)) {
            return;
        }
        Date now = new Date();
        File dir = new File(Context.RunPath, LOG_PATH + File.separator + new SimpleDateFormat("yyyy-MM-dd").format(now));
        dir.mkdirs();
        synchronized (Logger.class) {
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, "ubsi.log"), true), StandardCharsets.UTF_8)) {
                writer.write(String.join("\t", new SimpleDateFormat("HH:mm:ss.SSS").format(now), level,
                        AppAddr, AppType, appType, appId, tips, text) + "\n");
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
