package unnamed;

import Container.GameMIDlet;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class DialogueCanvas extends FullCanvas implements Runnable {
  public static GameMIDlet midlet = null;
  public static GameState gameWindow;
  public static GameState playState;
  public static GameState shopState;
  public static GameState sceneTable;
  public static GameState endState;
  public static long lastTickTime;
  public static Player[] players;

  public int currentLevel = -1;
  public int currentWindowIndex = -1;
  public Vector effects = new Vector();
  public boolean[] flags = new boolean[2];
  public static int[] counters;
  public byte[] optionBytes = new byte[2];
  public String[] labels = new String[]{null, null, null}; //3
  public int[] messageTimers = new int[] {0, 0, 0}; //3
  public int[][] initialRecords;
  public int mapWidth;

  /**
   * Returns the value stored with the given key among the effects, or 0.
   */
  public final int findValue(int key) {
     // Each effect is an int[] with the key at index 0 and the value at index 1. The first match
     // wins.
     for (int i = 0; i < effects.size(); i++) {
        int[] pair = (int[])effects.elementAt(i);
        if (pair[0] == key) {
           return pair[1];
        }
     }
     return 0;
  }

  public final void pushRecords() {
     if (initialRecords == null) {
        // Used only when no initial records were given, so GameState.records always gets at least
        // one entry.
        int[] records = new int[]{-10, -10, -5, -5, 0, 0, 6666};
        GameState.records.addElement(records);
        return;
     }
     for (int i = 0; i < initialRecords.length; i++) {
        GameState.records.addElement(initialRecords[i]);
     }
  }

  public final void tickMessages() {
     // Messages fill slots from 0 upward, so the first null slot ends the scan.
     for (int i = 0; i < 3; i++) {
        if (labels[i] == null) {
           return;
        }
        messageTimers[i]--;
        // The expired message is dropped, the later ones shift up one slot, and the last slot is
        // cleared.
        if (messageTimers[i] < 0) {
           for (int j = i; j < 2; j++) {
              labels[j] = labels[j + 1];
              messageTimers[j] = messageTimers[j + 1];
           }
           labels[2] = null;
           messageTimers[2] = -1;
        }
     }
  }

  public final void addMessage(String msg) {
     int slot = -1;
     for (int i = 0; i < 3; i++) {
        if (labels[i] == null) {
           slot = i;
           break;
        }
     }
     // All three slots are taken, so the oldest message in slot 0 is dropped and the new one goes
     // to the last slot.
     if (slot == -1) {
        for (int i = 0; i < 2; i++) {
           labels[i] = labels[(i + 1)];
           messageTimers[i] = messageTimers[(i + 1)];
        }
        slot = 2;
     }
     labels[slot] = msg;
     // The message stays for 150 tickMessages calls.
     messageTimers[slot] = 150;
  }

  /**
   * Writes the game state to the "cheburSim" record store.
   */
  public final void saveGame() {
    // The 59 fixed bytes are magic 4, timestamp 8, two counters 8, 37 visited bytes and two flags.
    // This holds only while counters has 2 entries, visited has 37 and flags has 2. Otherwise the
    // buffer is the wrong size and the writes below overrun it or leave a zero tail.
    int size = 59 + Actor.statTargets.length * 4;
    size += 4;
    size += 8;
    size += 4;
    size += 24;
    size += 12;
    // Each effect is an int[3] written whole, 12 bytes apiece.
    size = size + effects.size() * 3 * 4;

    RecordStore rs = null;
    byte[] recordData;
    try {
      // Deleting first makes the new store's first added record get id 1, which setRecord(1, ...)
      // below relies on.
      RecordStore.deleteRecordStore("cheburSim");
    } catch (Exception e) {
      System.out.println("delete rec store (saveSave): " + e);
    }
    try {
      rs = RecordStore.openRecordStore("cheburSim", true);
      // Creates record 1 as an empty placeholder so setRecord(1, ...) has a record to overwrite.
      rs.addRecord(null, 0, 0);
      int index = 0;

      recordData = new byte[size];
      writeInt(53, recordData, 0); //MAGIC
      index += 4;
      writeLong(System.currentTimeMillis(), recordData, 4);
      index += 8;
      int cLen = counters.length;
      for (int i = 0; i < cLen; i++) {
        writeInt(counters[i], recordData, index);
        index += 4;
      }
      int wLen = GameState.visited.length;
      for (int i = 0; i < wLen; i++) {
        recordData[index] = GameState.visited[i];
        index++;
      }
      int fLen = flags.length;
      for (int i = 0; i < fLen; i++) {
        if (flags[i] == true) {
          recordData[index] = (byte) 1;
        } else {
          recordData[index] = (byte) 0;
        }
        index++;
      }
      int sLen = Actor.statTargets.length;
      for (int i = 0; i < sLen; i++) {
        writeInt(Actor.statTargets[i], recordData, index);
        index += 4;
      }
      writeInt(mapWidth, recordData, index);
      index += 4;
      writeInt(GameState.clock.hour, recordData, index);
      index += 4;
      writeInt(GameState.clock.minute, recordData, index);
      index += 4;
      writeInt(GameState.score, recordData, index);
      index += 4;
      writeInt(GameState.hero.xFixed, recordData, index);
      index += 4;
      writeInt(GameState.hero.yFixed, recordData, index);
      index += 4;
      writeInt(GameState.companion.xFixed, recordData, index);
      index += 4;
      writeInt(GameState.companion.yFixed, recordData, index);
      index += 4;
      writeInt(GameState.rival.xFixed, recordData, index);
      index += 4;
      writeInt(GameState.rival.yFixed, recordData, index);
      index += 4;
      if (GameState.hero.state == 8) {
        writeInt(1, recordData, index);
      } else {
        writeInt(0, recordData, index);
      }
      index += 4;
      if (GameState.companion.state == 8) {
        writeInt(1, recordData, index);
      } else {
        writeInt(0, recordData, index);
      }
      index += 4;
      if (GameState.rival.state == 8) {
        writeInt(1, recordData, index);
      } else {
        writeInt(0, recordData, index);
      }
      index += 4;
      for (int i = 0; i < effects.size(); i++) {
        int[] pair = (int[])effects.elementAt(i);
        for (int fact = 0; fact < 3; fact++) {
          writeInt(pair[fact], recordData, index);
          index += 4;
        }
      }

      rs.setRecord(1, recordData, 0, recordData.length);
      rs.closeRecordStore();
    } catch (Exception e3) {
      try {
        rs.closeRecordStore();
      } catch (Exception e21) {
      }
      System.out.println("open rec store: " + e3);
    }
  }

  public final boolean hasSave() {
    RecordStore rs = null;
    byte[] recordData;
    int magic;
    try {
      rs = RecordStore.openRecordStore("cheburSim", false);
      recordData = rs.getRecord(1);
      magic = readInt(recordData, 0);
      rs.closeRecordStore();
    } catch (Exception e3) {
      try {
        rs.closeRecordStore();
      } catch (Exception e21) {
      }
      System.out.println("pre load save: return false 0: " + e3);
      return false;
    }
    // A record that reads but lacks magic 53 counts as no save. Any failure to open or read also
    // returns false.
    if (magic != 53) {
      return false;
    }
    return true;
  }

  public final void loadGame() {
    GameState.loaded = false;
    try {
      RecordStore rs;
      byte[] recordData;
      rs = RecordStore.openRecordStore("cheburSim", false);
      recordData = rs.getRecord(1);
      int index = 0;
      // Skips the magic and the timestamp. The timestamp is never read back.
      index += 4;
      index += 8;
      for (int i = 0; i < 2; i++) {
        counters[i] = readInt(recordData, index);
        index += 4;
      }
      // The counts here (2 counters, 37 visited, 2 flags) must match what saveGame wrote. The stat
      // loop below runs to Actor.stats.length, so it must equal Actor.statTargets.length at save
      // time.
      for (int i = 0; i < 37; i++) {
        GameState.visited[i] = recordData[index];
        index++;
      }
      for (int i = 0; i < GameState.visited.length; i++) {
        if (GameState.visited[i] == (byte) 0) {
          GameState.freeSlot = i;
          break;
        }
      }
      // A 1 in the last slot overrides the search above and sets freeSlot one past the end.
      if (GameState.visited[36] == (byte) 1) {
        GameState.freeSlot = 37;
      }
      for (int i = 0; i < 2; i++) {
        if (recordData[index] == 1) {
          flags[i] = true;
        } else {
          flags[i] = false;
        }
        index++;
      }
      for (int i = 0; i < Actor.stats.length; i++) {
        Actor.statTargets[i] = Actor.stats[i] = readInt(recordData, index);
        index += 4;
      }
      mapWidth = readInt(recordData, index);
      index += 4;
      GameState.clock.hour = readInt(recordData, index);
      index += 4;
      GameState.clock.minute = readInt(recordData, index);
      index += 4;
      GameState.score = readInt(recordData, index);
      index += 4;
      GameState.hero.xFixed = readInt(recordData, index);
      index += 4;
      GameState.hero.yFixed = readInt(recordData, index);
      index += 4;
      GameState.companion.xFixed = readInt(recordData, index);
      index += 4;
      GameState.companion.yFixed = readInt(recordData, index);
      index += 4;
      GameState.rival.xFixed = readInt(recordData, index);
      index += 4;
      GameState.rival.yFixed = readInt(recordData, index);
      index += 4;
      int nA;
      // Only state 8 survives a save. Any other state is restored as 0.
      if ((nA = readInt(recordData, index)) == 1) {
        GameState.hero.state = 8;
        GameState.hero.sprite.setFrame(0, 8, 3);
      } else {
        GameState.hero.state = 0;
      }
      index += 4;
      if ((nA = readInt(recordData, index)) == 1) {
        GameState.companion.state = 8;
        GameState.companion.sprite.setFrame(0, 8, 3);
      } else {
        GameState.companion.state = 0;
      }
      index += 4;
      if ((nA = readInt(recordData, index)) == 1) {
        GameState.rival.state = 8;
        GameState.rival.sprite.setFrame(0, 8, 3);
      } else {
        GameState.rival.state = 0;
      }
      index += 4;
      // Every byte left after the fixed fields is effects data, 12 bytes each. Example: 36
      // trailing bytes give 3 effects.
      int size = (recordData.length - index) / 4 / 3;
      effects.removeAllElements();
      for (int i = 0; i < size; i++) {
        int[] pair = new int[3];
        for (int fact = 0; fact < 3; fact++) {
          pair[fact] = readInt(recordData, index);
          index += 4;
        }
        effects.addElement(pair);
      }
      rs.closeRecordStore();
    } catch (Exception pre) {
      pre.printStackTrace();
    }
    // Runs even when loading failed, on whatever clock values are present.
    GameState.clock.tick();
  }
  public final void saveOptions() {
    try {
      RecordStore rs;
      rs = RecordStore.openRecordStore("cheburSimopt", true);
      rs.addRecord(null, 0, 0);
      rs.setRecord(1, optionBytes, 0, optionBytes.length);
      rs.closeRecordStore();
      return;
    } catch (Exception r) {
      return;
    }
  }
  public final void loadOptions() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("cheburSimopt", false);
      byte[] rB = rs.getRecord(1);
      for (int i = 1; i < optionBytes.length; i++) {
        optionBytes[i] = rB[i];
      }
      rs.closeRecordStore();
      return;
    } catch (Exception pre) {
      try {
        rs.closeRecordStore();
      } catch (Exception e21) {
      }
      // Any read failure rewrites the options store with all zeros.
      resetOptions();
      return;
    }
  }
  private void resetOptions() {
    for (int i = 0; i < optionBytes.length; i++) {
      optionBytes[i] = (byte)0;
    }
    try {
      RecordStore.deleteRecordStore("cheburSimopt");
    } catch (Exception e) {
    }
    try {
      RecordStore rs;
      rs = RecordStore.openRecordStore("cheburSimopt", true);
      rs.addRecord(null, 0, 0);
      rs.setRecord(1, optionBytes, 0, optionBytes.length);
      rs.closeRecordStore();
      return;
    } catch (Exception r) {
      return;
    }
  }


  /**
   * Stores num + 2^31 as four little-endian bytes, flipping the sign bit. Example: 53 becomes
   * 0x80000035, written as 35 00 00 80; readInt reverses this.
   */
  private static void writeInt(int num, byte[] dest, int pos) {
    num = num - Integer.MIN_VALUE;
    for (int i = 0; i < 4; i++) {
      dest[i+pos] = (byte)(num & 0xff);
      num = num >> 8;
    }
  }
  private static void writeLong(long num, byte[] dest, int pos) {
    num = num + Long.MIN_VALUE;
    for (int i = 0; i < 8; i++) {
      dest[i+pos] = (byte)(num & 0xff);
      num = num >> 8;
    }
  }

   private static int readInt(byte[] src, int pos) {
    int num = 0, k;
    for (int i = 0; i < 4; i++) {
      k = src[pos+i];
      // Java bytes are signed, so 0x80 reads as -128 and must become 128 before shifting.
      if (k < 0) k += 256;
      num += k << (8 * i);
    }
    // Adding Integer.MIN_VALUE wraps back to the signed value: bytes 35 00 00 80 give 0x80000035,
    // which turns back into 53.
    return num + Integer.MIN_VALUE;
  }

   /**
    * Stops all players and starts the selected melody.
    * @param num -1 to loop the melody
    */
  public final void playMelody(int num) {
    try {
      players[0].stop();
      players[0].stop();
      players[1].stop();
      players[1].stop();
      players[2].stop();
      players[2].stop();
      players[3].stop();
      players[3].stop();
      // Starts the melody selected by currentWindowIndex, not by num. num only decides looping,
      // and the index must be 0 to 3.
      players[currentWindowIndex].prefetch();
        if (num == -1) {
          players[currentWindowIndex].setLoopCount(100);
        }
        players[currentWindowIndex].start();
    }catch(Exception se) {
      System.out.println("play midi: " + se);
      System.out.println("newMelody: " + currentWindowIndex);
    }
    // Set even when starting the player threw.
    currentLevel = currentWindowIndex;
  }

}
