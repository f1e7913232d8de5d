import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A short sound, such as the rip-complete notice, loaded from a WAV file once and played through
 * javax.sound.
 */
public class AudioClipPlayer
{
  AudioFormat format;
  byte[] data;

  public AudioClipPlayer(String fileName)
    throws IOException, UnsupportedAudioFileException
  {
    AudioInputStream in = AudioSystem.getAudioInputStream(new File(fileName));
    format = in.getFormat();
    data = in.readAllBytes();
    in.close();
  }

  public void play()
  {
    try {
      Clip clip = AudioSystem.getClip();
      clip.open(format, data, 0, data.length);
      clip.start();
    } catch (Exception e) {
      // no sound device; the notice is skipped
      System.err.println("Can't play sound: " + e.toString());
    }
  }
}
