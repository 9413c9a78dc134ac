import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

public class OptionsRestartTest
{
	static {
		// The options must outlive a restart, so this class keeps its record stores in files
		// under a home folder of its own.
		File home = new File("target/home-" + System.currentTimeMillis());
		home.mkdirs();
		System.setProperty("user.home", home.getAbsolutePath());
	}

	@Test
	public void speedIsKeptAfterARestartAndHelpScrolls() throws Exception
	{
		GameDriver game = GameDriver.toTitle("file");
		game.key(GameDriver.DOWN);
		game.key(GameDriver.SELECT);
		game.waitFor("options", 5000, 47, 6);
		game.key(GameDriver.RIGHT);
		assertEquals(2, ((byte[]) game.get("options"))[0]);
		game.key(GameDriver.UP);
		game.key(GameDriver.SELECT);
		game.waitFor("help", 5000, 47, 26);
		game.keys(GameDriver.DOWN, 31);
		assertEquals(30, ((Integer) game.get("scroll")).intValue());
		game.key(GameDriver.SELECT);
		game.waitFor("options", 5000, 47, 6);
		game.key(GameDriver.RIGHT_SOFT);
		game.waitFor("title", 5000, 47, 2);
		game.stop();

		game = GameDriver.toTitle("file");
		assertEquals(2, ((byte[]) game.get("options"))[0]);
		game.stop();
	}

}
