package fenvetix.postero;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Job12ProbeTest {
	@Test
	public void probe() throws Exception {
		long a = fenvetix.postero.provider.MathUtils.class.getName().length() > 0 ? System.nanoTime() : 0;
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		long b = System.nanoTime();
		System.out.println("PROBE test delta ms " + (b - a) / 1e6);
	}
}
