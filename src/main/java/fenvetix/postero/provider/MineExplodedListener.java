package fenvetix.postero.provider;

import fenvetix.postero.drawable.Ship;

/**
 * No-op base; the ship argument is null when the fuse expires.
 */
public class MineExplodedListener {
	//allow explosions to interact with ships in proximity
	public void onExploded(Mine mine, Ship ship) {
	}
}
