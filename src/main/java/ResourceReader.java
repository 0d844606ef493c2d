/*
 * Reads bundled text resources through the midlet's class and identifies the handset vendor.
 * readResource decodes a resource with MediaProbe and returns it without its first character.
 * detectPlatform checks the microedition.platform property first. It then probes vendor-only
 * classes and, when a canvas exists, soft-key names, and returns a lowercase vendor tag or the raw
 * property. getDeviceName and getKey are independent lookups.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceReader
{
  private AppManager host = null;

  public ResourceReader(AppManager host) { this.host = host;
  }

  public final String readResource(String path)
  {
    String str = "";
    try {
      InputStream stream = this.host.getMidlet().getClass().getResourceAsStream(path);

      StringBuffer buffer = new StringBuffer();
      DataInputStream dataStream = new DataInputStream(stream);
      MediaProbe reader = new MediaProbe(dataStream);
      // available()/2 sizes the buffer at two bytes per character; the length is then cut to the
      // count readChars reports.
      int i = dataStream.available() / 2;
      buffer.setLength(i);

      buffer.setLength(reader.readChars(buffer, i));
      str = buffer.toString();

      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // The first decoded character is dropped. If reading failed before the text was stored, the
    // result is the empty string.
    return str.length() == 0 ? str : str.substring(1);
  }

  /**
   * Leaves host null, so readResource needs an instance made with the other constructor.
   */
  public ResourceReader() {}

  public static String detectPlatform()
  {
    try
    {
      String str = System.getProperty("microedition.platform");
      // A null property makes indexOf throw, and the empty catch below then falls through to class
      // probing.
      if (str.indexOf("Nokia") != -1)
        return "nokia";
      if (str.indexOf("SonyEricsson") != -1) {
        return "sonyericsson";
      }
    }
    catch (Exception e)
    {
    }
    // Fall back to probing vendor-specific classes and key names
    try
    {
      Class.forName("com.samsung.util.Vibration");
      return "samsung";
    }
    catch (Exception e1) {
      try {
        Class.forName("com.motorola.multimedia.Vibrator");
        return "motorola";
      }
      catch (Exception e2) {
        try {
          Class.forName("com.motorola.graphics.j3d.Effect3D");
          return "motorola";
        }
        catch (Exception e3) {
          try {
            Class.forName("com.motorola.multimedia.Lighting");
            return "motorola";
          }
          catch (Exception e4) {
            try {
              Class.forName("com.motorola.multimedia.FunLight");
              return "motorola";
            }
            catch (Exception e5) {
              if (Game.canvas != null) {
                try {
                  // Key codes -21, 21 and -20 are tried in turn, but each later code is tried only
                  // when getKeyName threw for the previous one. A returned name without SOFT ends
                  // the key checks.
                  if (Game.canvas.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                    return "motorola";
                  }
                } catch (Exception e6) {
                  try {
                    if (Game.canvas.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                      return "motorola";
                    }
                  } catch (Exception e7) {
                    try {
                      if (Game.canvas.getKeyName(-20).toUpperCase().indexOf("SOFT") >= 0) {
                        return "motorola";
                      }
                    } catch (Exception e8) {
                    }
                  }
                }
              }
              try {
                Class.forName("com.siemens.mp.io.File");
                return "siemens";
              }
              catch (Exception e9) {
                try {
                  Class.forName("mmpp.media.MediaPlayer");
                  return "lg";
                }
                catch (Exception e10) {
                  try {
                    Class.forName("mmpp.phone.Phone");
                    return "lg";
                  }
                  catch (Exception e11) {
                    try {
                      Class.forName("mmpp.lang.MathFP");
                      return "lg";
                    } catch (Exception e12) {
                      try {
                        Class.forName("mmpp.media.BackLight");
                        return "lg";
                      }
                      catch (Exception e13) {
                        // When nothing matched, the raw platform property is returned, or null
                        // when it is absent or just j2me.
                        String str2 = System.getProperty("microedition.platform");
                        if ((str2 != null) && (str2.equals("j2me"))) return null;
                        return str2;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    } }

  public static String getDeviceName()
  {
    // Prefers microedition.platform. When that is missing or the generic j2me value, device.model
    // is returned instead, which may also be null.
    String str1 = System.getProperty("microedition.platform");
    if ((str1 != null) && (str1.equals("j2me"))) str1 = null;
    String str2 = System.getProperty("device.model");
    if (str1 == null) return str2;
    return str1;
  }

  public static String getKey()
  {
    return "APP_KEY_PLACEHOLDER";
  }
}
