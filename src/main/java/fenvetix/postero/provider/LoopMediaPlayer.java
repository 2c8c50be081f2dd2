/*
 * Keeps one MediaPlayer looping a soundtrack. create builds it and starts playback at once, start
 * and stop switch it on and off, and isPlaying reports on it. Every method first checks for a null
 * player, so when the resource cannot be played all of them do nothing.
 */
package fenvetix.postero.provider;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Background music that loops a raw resource until stopped. stop rewinds, so a later start plays
 * the track again from its beginning. If the resource cannot be played (MediaPlayer.create gives
 * null) the player stays silent.
 */
public class LoopMediaPlayer {

	private MediaPlayer _player;

	private LoopMediaPlayer(Context context, int resourceId) {
		_player = MediaPlayer.create(context, resourceId);
		if (_player != null)
			_player.setLooping(true);
	}

	/**
	 * Creates the player and starts playing at once.
	 */
	public static LoopMediaPlayer create(Context context, int resourceId) {
		LoopMediaPlayer player = new LoopMediaPlayer(context, resourceId);
		player.start();
		return player;
	}

	public boolean isPlaying() {
		return _player != null && _player.isPlaying();
	}

	public void start() {
		if (_player != null)
			_player.start();
	}

	public void stop() {
		if (_player != null) {
			// pause is used rather than MediaPlayer.stop because pause keeps the player prepared,
			// so a later start can resume without another prepare call.
			_player.pause();
			_player.seekTo(0);
		}
	}
}
