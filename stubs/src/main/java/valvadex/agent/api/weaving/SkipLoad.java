// Stand-in for the APM agent that loads this plug-in: marks a template's inner class that stands for the
// library's own and is never loaded.
package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface SkipLoad {
}
