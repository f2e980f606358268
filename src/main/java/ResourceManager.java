/*
 * Static resource hub. loadConfig reads a sectioned text file from the JAR and fills a key table
 * of image entries, a string registry, sounds and seed data in RMS record stores; the getters then
 * serve those keys. Each RMS key is its own record store holding one record, rewritten by deleting
 * and recreating the store, and loadBytes and getString look there before the JAR. init must run
 * before a config with a SOUNDS section is loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ResourceManager {

  // a Timer (and its thread) is created when the class is loaded
  static {
    new Timer();
  }

  private static Random random = new Random();

  /**
   * Maps a key to an Object[5]: path, column count, row count, 1 if an image was loaded or 0 if
   * not, and the Image or null. The table is created on the first putEntry.
   */
  private static Hashtable resources;
  private static char languagePrefix = 'E';
  /**
   * Key-to-text registry filled by REGISTRY sections; getString checks it before any stored or JAR
   * data.
   */
  private static Hashtable strings;
  private static SoundManager soundManager = null;

  public static void init() {
    soundManager = new SoundManager();
  }

  /**
   * Returns 0 to range inclusive: the unsigned shift makes nextInt non-negative before the modulo
   * by range + 1, so range 5 gives 0 to 5.
   */
  public static int randomInt(int range) {
    if (range == 0) {
      return 0;
    }

    return (random.nextInt() >>> 1) % (range + 1);
  }

  /**
   * Paths are made absolute, and any failure yields null instead of an exception, so registerEntry
   * may store a null image.
   */
  public static Image loadImage(String path) {
    Image image = null;

    if (path.charAt(0) != '/') {
      path = '/' + path;
    }

    try {
      image = Image.createImage(path);
    }
    catch (Exception e) {
    }

    return image;
  }

  /**
   * Builds the entry described at resources from a line's comma values: the path first, then
   * optional column and row counts, which default to 1 and 1 when only a path is given.
   */
  private static void registerEntry(String key, Vector values, boolean isImage) {
    Object[] entry = new Object[5];
    String path = (String) values.elementAt(0);
    entry[0] = path;

    if (values.size() > 1) {
      int columns = Integer.parseInt((String) values.elementAt(1));
      int rows = Integer.parseInt((String) values.elementAt(2));
      entry[1] = new Integer(columns);
      entry[2] = new Integer(rows);
    }
    else {
      entry[1] = new Integer(1);
      entry[2] = new Integer(1);
    }

    if (isImage) {
      entry[4] = ResourceManager.loadImage(path);
      entry[3] = new Integer(1);
    }
    else {
      entry[3] = new Integer(0);
    }

    putEntry(key, entry);
  }

  /**
   * Throws when the key is absent or its entry holds no image, which covers IMAGE_MAPPING entries
   * and images that failed to load.
   */
  public static Image getImage(String key) {
    Object[] entry = null;

    if (((entry = (Object[]) resources.get(key)) == null)
        || (entry[4] == null)) {
      throw new RuntimeException("Unable to find key: " + key);
    }
    else {
      Image image = null;

      if ((image = (Image) entry[4]) == null) {
        System.out.println("Image is null in valid entry");
      }

      return image;
    }
  }

  /**
   * A missing key counts as one column; getImageRows does the same for rows.
   */
  public static int getImageColumns(String key) {
    Object[] entry = null;

    if ((entry = (Object[]) resources.get(key)) == null) {
      return 1;
    }

    return ((Integer) entry[1]).intValue();
  }

  public static int getImageRows(String key) {
    Object[] entry = null;

    if ((entry = (Object[]) resources.get(key)) == null) {
      return 1;
    }

    return ((Integer) entry[2]).intValue();
  }

  /**
   * The same key cannot be registered twice, whether as an image or as a mapping.
   */
  private static void putEntry(String key, Object[] entry) {
    if (resources == null) {
      resources = new Hashtable();
    }

    if (resources.get(key) == null) {
      resources.put(key, entry);
    }
    else {
      throw new RuntimeException("Key already used");
    }
  }

  public static void setLanguagePrefix(char prefix) {
    languagePrefix = prefix;
  }

  /**
   * Reads a whole JAR resource in 512-byte chunks. A missing resource or a read error becomes a
   * RuntimeException naming the path, and errors while closing are ignored.
   */
  private static byte[] readJarBytes(String path) {
    InputStream input = null;
    ByteArrayOutputStream bytes = null;

    if (path.charAt(0) != '/') {
      path = '/' + path;
    }

    try {
      input = path.getClass().getResourceAsStream(path);
      bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[512];
      int num = 0;

      while ((num = input.read(buffer, 0, buffer.length)) != -1) {
        bytes.write(buffer, 0, num);
      }

      return bytes.toByteArray();
    }
    catch (Exception e) {
      throw new RuntimeException("Unable to read from JAR: " + path);
    }
    finally {
      try {
        bytes.close();
        input.close();
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * True only when the RMS_INIT store exists and yields a record; any RMS error counts as not
   * initialized.
   */
  private static boolean hasRmsInit() {
    try {
      byte[] resource = null;

      if ((resource = readRecord("RMS_INIT")) != null) {
        return true;
      }
      else {
        return false;
      }
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Lines starting with % are skipped. A header switches the section and the rest of its text is
   * ignored. Any other line splits into a key before the first colon and comma-separated data
   * after it. Until a header appears, lines are treated as IMAGES.
   */
  public static void loadConfig(final String path, MenuGameCanvas canvas) {
    final int STATE_IMAGE = 0;
    final int STATE_NON_IMAGE = 1;
    final int STATE_SOUND = 2;
    final int STATE_RMS = 4;
    final int STATE_REGISTRY = 5;
    int state = STATE_IMAGE;
    boolean initialized = false;
    byte[] bytes = ResourceManager.readJarBytes(path);
    Vector lines = ResourceManager.splitString(new String(bytes), '\n');
    Enumeration e = lines.elements();

    while (e.hasMoreElements()) {
      String line = (String) e.nextElement();

      if (line.startsWith("%")) {
        continue;
      }

      else if (line.startsWith("IMAGES:")) {
        state = STATE_IMAGE;
      }
      else if (line.startsWith("IMAGE_MAPPING:")) {
        state = STATE_NON_IMAGE;
      }
      else if (line.startsWith("SOUNDS:")) {
        state = STATE_SOUND;

        if (soundManager == null) {
          throw new NullPointerException("SoundManager has not been set.");
        }
      }
      else if (line.startsWith("RMS:")) {
        // Seeding happens once per device. On the first run the RMS header finds no RMS_INIT
        // store, writes it and leaves initialized false, so the following lines are stored. On
        // later runs initialized is true and the section is skipped.
        if ((initialized = ResourceManager.hasRmsInit()) == false) {
          ResourceManager.saveRecord("RMS_INIT", ("0").getBytes());
        }

        state = STATE_RMS;
      }
      else if (line.startsWith("REGISTRY:")) {
        state = STATE_REGISTRY;
        continue;
      }
      else {
        String key = null;
        String data = null;

        // skip whitespace
        if (line.trim().equals("")) {
          continue;
        }

        // A line without a colon becomes a key with empty data; in RMS and REGISTRY sections such
        // a key names a block file.
        if (line.indexOf(":") == -1) {
          key = line;
        }
        else {
          key = line.substring(0, line.indexOf(":")).trim();
        }

        if (line.indexOf(":") == -1) {
          data = "";
        }
        else {
          data = line.substring(line.indexOf(":") + 1).trim();
        }

        Vector values = ResourceManager.splitString(data, ',');

        switch (state) {
          case STATE_IMAGE: {
            ResourceManager.registerEntry(key, values, true);
            break;
          }

          case STATE_NON_IMAGE: {
            ResourceManager.registerEntry(key, values, false);
            break;
          }

          case STATE_SOUND: {
            ResourceManager.loadSound(key, (String) values.elementAt(0),
                (String) values.elementAt(1));
            break;
          }

          case STATE_RMS: {
            if (initialized == false) {
              if (data.equals("")) {
                // STATE_IMAGE equals 0, which is the RMS code in loadSectionBlocks, so the block
                // file's entries are saved as records.
                ResourceManager.loadBlockFile(key, STATE_IMAGE);
              }
              else {
                if (key.equals("RMS_INIT")) {
                  throw new RuntimeException("RMS_INIT key is reserved");
                }

                ResourceManager.saveRecord(key, data.getBytes());
              }
            }
            break;
          }

          case STATE_REGISTRY: {
            if (data.equals("")) {
              // STATE_NON_IMAGE equals 1, which is the REGISTRY code in loadSectionBlocks, so the
              // block file's entries go into strings.
              ResourceManager.loadBlockFile(key, STATE_NON_IMAGE);
            }
            else {
              if (ResourceManager.strings == null) {
                ResourceManager.strings = new Hashtable();
              }

              ResourceManager.strings.put(key, data);
            }
            break;
          }
        }

        // Progress counts one step per data line, after comments, headers and blank lines have
        // been filtered out.
        if (canvas != null) {
          canvas.incrementLoad();
        }
      }
    }
  }

  private static void loadBlockFile(String path, int type) {
    ResourceManager.loadSectionBlocks(path, null, type);
  }

  /**
   * Reads a block file. A line starting with "{:" opens a block keyed by the text after its colon,
   * and the following lines form the value. A line equal to "}:" stores the value, as an RMS
   * record for type 0 or as a registry string for type 1. Lines outside blocks are ignored.
   */
  private static void loadSectionBlocks(String path, MenuGameCanvas canvas,
      final int SECTION_TYPE) {
    final int RMS = 0;
    final int REGISTRY = 1;

    if ((SECTION_TYPE == REGISTRY) && (strings == null)) {
      ResourceManager.strings = new Hashtable();
    }

    StringBuffer value = null;
    String key = "";
    int numLines = 0;
    byte[] bytes = ResourceManager.readJarBytes(path);
    Vector lines = ResourceManager.splitString(new String(bytes), '\n');
    Enumeration e = lines.elements();

    while (e.hasMoreElements()) {
      String line = (String) e.nextElement();

      if (line.startsWith("%")) {
        continue;
      }
      else if (line.startsWith("{:")) {
        value = new StringBuffer();
        key = line.substring(line.indexOf(":") + 1).trim();
        numLines = 0;
        continue;
      }
      else if (line.equals("}:")) {
        switch (SECTION_TYPE) {
          case RMS: {
            if (key.equals("RMS_INIT")) {
              throw new RuntimeException("RMS_INIT key is reserved");
            }

            ResourceManager.saveRecord(key, value.toString().getBytes());
            break;
          }

          case REGISTRY: {
            ResourceManager.strings.put(key, value.toString());
            break;
          }
        }

        value = null;

        if (canvas != null) {
          canvas.incrementLoad();
        }
      }
      else if (value != null) {
        // Lines are joined with '\n' between them, so lines a and b give "a\nb". Because
        // splitString trims each line, indentation is lost and an empty line arrives as a single
        // space.
        if (++numLines > 1) {
          value.append('\n');
        }

        value.append(line);
      }
    }
  }

  /**
   * Replaces any existing store of that name with a fresh one holding only this record, so
   * readRecord's last record is the one saved.
   */
  public static void saveRecord(String recordName, byte[] resource) {
    RecordStore store = null;

    try {
      ResourceManager.deleteRecord(recordName);
      store = RecordStore.openRecordStore(recordName, true);
      store.addRecord(resource, 0, resource.length);
    }
    catch (RecordStoreException e) {
      throw new RuntimeException("RecordStoreException: " + e.getMessage());
    }
    finally {
      ResourceManager.closeStore(store);
    }
  }

  private static void closeStore(RecordStore store) {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception e) {
      throw new RuntimeException("Unable to close RecordStore");
    }
  }

  /**
   * Returns null when no store has that name; otherwise returns the last record enumerated, which
   * for stores written by saveRecord is the only one. It pauses 100 ms before returning.
   */
  private static byte[] readRecord(String recordName) {
    RecordStore store = null;

    try {
      if (!ResourceManager.recordExists(recordName)) {
        return null;
      }

      store = RecordStore.openRecordStore(recordName, false);
      byte[] bytes = null;
      RecordEnumeration records = store.enumerateRecords(null, null, false);

      while (records.hasNextElement()) {
        bytes = records.nextRecord();
      }

      records.destroy();
      ResourceManager.sleep(100);
      return bytes;
    }
    catch (RecordStoreException e) {
      throw new RuntimeException("Unable to read from RMS: " + recordName);
    }
    finally {
      ResourceManager.closeStore(store);
    }
  }

  private static boolean recordExists(String recordName) {
    try {
      String[] records = null;

      if ((records = RecordStore.listRecordStores()) == null) {
        return false;
      }

      for (int i = 0; i < records.length; ++i) {
        if (records[i].equals(recordName)) {
          return true;
        }
      }
    }
    catch (Exception e) {
    }

    return false;
  }

  private static void deleteRecord(String recordName) {
    try {
      if (!ResourceManager.recordExists(recordName)) {
        return;
      }

      RecordStore.deleteRecordStore(recordName);
    }
    catch (Exception e) {
    }
  }

  /**
   * Serializes the GameScreen through its own writeState into one record, replacing the previous
   * store as saveRecord does.
   */
  public static void saveState(String recordName, GameScreen state) {
    RecordStore store = null;

    try {
      ResourceManager.deleteRecord(recordName);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream dataOutput = new DataOutputStream(output);
      state.writeState(dataOutput);
      byte[] bytes = output.toByteArray();
      store = RecordStore.openRecordStore(recordName, true);
      store.addRecord(bytes, 0, bytes.length);
    }
    catch (RecordStoreException e) {
      throw new RuntimeException("RecordStoreException: " + e.getMessage());
    }
    catch (IOException e) {
      throw new RuntimeException("Unable to write to RMS: " + e.getMessage());
    }
    finally {
      ResourceManager.closeStore(store);
    }
  }

  /**
   * Does nothing when no saved store exists, leaving the GameScreen unchanged; otherwise passes
   * the last record to readState.
   */
  public static void loadState(String recordName, GameScreen state) {
    RecordStore store = null;

    try {
      if (!ResourceManager.recordExists(recordName)) {
        return;
      }

      store = RecordStore.openRecordStore(recordName, false);
      byte[] bytes = null;
      RecordEnumeration records = store.enumerateRecords(null, null, false);

      while (records.hasNextElement()) {
        bytes = records.nextRecord();
      }

      records.destroy();
      ByteArrayInputStream input = new ByteArrayInputStream(bytes);
      DataInputStream dataInput = new DataInputStream(input);
      state.readState(dataInput);
    }
    catch (RecordStoreException e) {
      throw new RuntimeException("RecordStoreException: " + e.getMessage());
    }
    catch (IOException e) {
      throw new RuntimeException("Unable to write to RMS: " + e.getMessage());
    }
    finally {
      ResourceManager.closeStore(store);
    }
  }

  public static void sleep(long duration) {
    try {
      Thread.sleep(duration);
    }
    catch (Exception e) {
    }
  }

  /**
   * Sleeps at least 1 ms even when the target has passed: target 1000 with current 980 sleeps 20
   * ms, and current 1005 sleeps 1 ms.
   */
  public static void sleepUntil(long targetTime, long currentTime) {
    long duration = targetTime - currentTime;

    if (duration > 0) {
      ResourceManager.sleep(duration);
    }
    else {
      ResourceManager.sleep(1);
    }
  }

  /**
   * Resets any translation, then centres a screenWidth by screenHeight area inside a larger width
   * by height; width 240 and screenWidth 176 shift x by 32. The clip is set after translating, so
   * it covers that centred area.
   */
  public static void setViewport(Graphics graphics, int width, int height,
      int screenWidth, int screenHeight) {
    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

    if (width > screenWidth) {
      graphics.translate((width - screenWidth) / 2, 0);
    }

    if (height > screenHeight) {
      graphics.translate(0, (height - screenHeight) / 2);
    }

    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Treats w and h as right and bottom edge coordinates rather than sizes. Comparisons are strict,
   * so rectangles that only touch do not overlap: x-edges 0..10 and 10..20 fail x2 < w1.
   */
  public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2,
      int y2, int w2, int h2) {
    if ((h2 > y1) && (y2 < h1) && (w2 > x1) && (x2 < w1)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Splits on each separator and trims the pieces. An empty piece between separators becomes " ",
   * and a trailing separator adds nothing, so "a,,b," gives "a", " ", "b".
   */
  private static Vector splitString(String string, char separator) {
    int begin = 0;
    Vector vector = new Vector();

    for (int end = string.indexOf(separator); end != -1; end = string.indexOf(
        separator, end + 1)) {
      if ((end - begin) < 1) {
        vector.addElement(" ");
      }
      else {
        vector.addElement(string.substring(begin, end).trim());
      }

      begin = end + 1;
    }

    if (begin != string.length()) {
      vector.addElement(string.substring(begin, string.length()).trim());
    }

    return vector;
  }

  /**
   * An RMS store of the same name wins over the JAR resource; the error is thrown only when both
   * fail.
   */
  public static byte[] loadBytes(String path) {
    byte[] bytes = null;

    try {
      if ((bytes = ResourceManager.readRecord(path)) != null) {
        return bytes;
      }
    }
    catch (Exception e) {
    }

    try {
      if ((bytes = ResourceManager.readJarBytes(path)) != null) {
        return bytes;
      }
    }
    catch (Exception e) {
    }

    throw new RuntimeException("Unable to find resource: " + path);
  }

  /**
   * Lookup order is the registry's plain key, then the registry's prefixed key ("E_title" for
   * prefix 'E' and path "title"), then loadBytes of the plain path, then loadBytes of the prefixed
   * path, whose failure propagates. Carriage returns become spaces only in loaded bytes.
   */
  public static String getString(String path) {
    if (strings != null) {
      Object value = null;

      if ((value = strings.get(path)) != null) {
        return (String) value;
      }

      if ((value = strings.get(String.valueOf(languagePrefix) + "_" + path)) != null) {
        return (String) value;
      }
    }

    try {
      return new String(ResourceManager.loadBytes(path)).replace('\r', ' ');
    }
    catch (RuntimeException e) {
      return new String(ResourceManager.loadBytes(String
          .valueOf(languagePrefix)
          + "_" + path)).replace('\r', ' ');
    }
  }

  public static int getInt(String path) {
    return Integer.parseInt(ResourceManager.getString(path));
  }

  /**
   * Sound calls do nothing, and isSoundEnabled returns false, until init has created the
   * SoundManager.
   */
  private static void loadSound(String name, String path, String format) {
    if (soundManager != null) {
      soundManager.load(name, path, format);
    }
  }

  public static void setSoundEnabled(boolean enabled) {
    if (soundManager != null) {
      soundManager.setEnabled(enabled);
    }
  }

  public static boolean isSoundEnabled() {
    if (soundManager != null) {
      return soundManager.isEnabled();
    }

    return false;
  }

  public static void playSoundAt(String key, int priority, int duration) {
    if (soundManager != null) {
      soundManager.play(key, priority, duration);
    }
  }

  public static void stopSounds() {
    if (soundManager != null) {
      soundManager.stop();
    }
  }
}
