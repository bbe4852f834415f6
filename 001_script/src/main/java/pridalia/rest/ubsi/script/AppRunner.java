/*
 * Runs once the Spring application has started. It copies the configured token lifetime into
 * Token.timeout, clamped to 1–600 minutes, and then calls Starter.startup with the current
 * directory.
 */
package pridalia.rest.ubsi.script;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

import pridalia.ubsi.rest.Starter;

//应用启动后，初始化并启动UBSI
@Component
public class AppRunner implements ApplicationRunner {
	@Value("${rus.token.timeout}")
	int timeout; 	//token有效超时时间（分钟）

	@Override
	public void run(ApplicationArguments args) throws Exception {
		// For example, a configured 0 becomes 1 and 900 becomes 600.
		if ( timeout < 1 )
			Token.timeout = 1;
		else
			if ( timeout > 600 )
				Token.timeout = 600;
			else
				Token.timeout = timeout;
		Starter.startup(".");
	}
}
