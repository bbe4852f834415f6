/*
 * Starts a Spring Boot application whose component scan covers beans from two separate package
 * trees.
 */
package pridalia.rest.ubsi.script;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Setting scanBasePackages replaces the default scan of this class's package, so that package is
 * listed too.
 */
@SpringBootApplication(scanBasePackages = {"pridalia.rest.ubsi.script", "pridalia.ubsi.rest"})
public class Application {
	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}
}
