/*
 * Keeps the game's settings and progress and persists them as one record in a MIDP record store.
 * These are sound and vibration choices, step and counter, town name, language, five flag and
 * high-score pairs, six character slots, fish records and medal counts. reset restores defaults
 * but also stops the host's music and replaces its playerSim, so host must be non-null from
 * construction on. save writes every field in a fixed order into a byte buffer and stores it. load
 * reads that same order back, so the write and read sequences must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

//preferences store, saves at slot 1 in rms
public final class PrefsStore implements Updatable {
    
    public String recordStoreName;
    public int soundMode;
    public boolean vibrationOn;
    public GameCanvas2 host;
    public int arrowMode;
    public int step;
    public int counter;
    public String townName;
    public String languageCode;
    /**
     * save sets this to true just before writing it, so any stored record reads back true.
     */
    public boolean loaded;
    public int[] highScores;
    public boolean[] flags;
    public int[][] fishRecords;
    public int[][] medalCounts;
    /**
     * Neither reset nor resetGame touches the slots; load replaces the whole array with new
     * objects.
     */
    public CharacterView[] slots;
    
    public PrefsStore(GameCanvas2 host) {
        recordStoreName = "prefs";
        this.host = host;
        loaded = false;
        slots = new CharacterView[6];
        for (int i = 0; i < 6; i++) {
            slots[i] = new CharacterView();
            slots[i].active = false;
        }
        reset();
    }
    
    public final void reset() {
        soundMode = 0;
        host.stopMusic();
        vibrationOn = true;
        arrowMode = 0;
        // A language already chosen survives reset; only a null one becomes empty, which save's
        // writeUTF needs.
        if (languageCode == null) {
            languageCode = "";
        }
        resetArrays();
        resetGame();
    }
    
    /**
     * Restarts game progress only, keeping sound, vibration, language, flags, high scores and
     * medal counts.
     */
    public final void resetGame() {
        host.playerSim = new CharacterView();
        step = 1;
        counter = 0;
        townName = "";
        fishRecords = new int[12][];
        for (int i = 0; i < 12; i++) {
            fishRecords[i] = new int[2];
            for (int j = 0; j < 2; j++) {
                fishRecords[i][j] = 0;
            }
        }
    }
    
    private void resetArrays() {
        highScores = new int[5];
        flags = new boolean[5];
        for (int i = 0; i < 5; i++) {
            flags[i] = true;
            highScores[i] = 0;
        }
        medalCounts = new int[5][];
        for (int i = 0; i < 5; i++) {
            medalCounts[i] = new int[3];
            for (int j = 0; j < 3; j++) {
                medalCounts[i][j] = 0;
            }
        }
    }
    
    public final boolean save() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            loaded = true;
            out.writeBoolean(loaded);
            out.writeInt(soundMode);
            out.writeBoolean(vibrationOn);
            out.writeInt(arrowMode);
            out.writeInt(step);
            out.writeInt(counter);
            out.writeUTF(townName);
            out.writeUTF(languageCode);
            for (int i = 0; i < 5; i++) {
                out.writeBoolean(flags[i]);
                out.writeInt(highScores[i]);
            }
            for (int i = 0; i < 6; i++) {
                out.writeBoolean(slots[i].active);
                out.writeInt(slots[i].variant);
                out.writeInt(slots[i].torsoStyle);
                out.writeInt(slots[i].torsoColor);
                out.writeInt(slots[i].legStyle);
                out.writeInt(slots[i].legColor);
                out.writeInt(slots[i].hairColor);
                out.writeInt(slots[i].accessoryColor);
                out.writeInt(slots[i].hairStyle);
                out.writeInt(slots[i].accessoryStyle);
                out.writeBoolean(slots[i].compact);
                out.writeUTF(slots[i].label);
            }
            for (int i = 0; i < 12; i++) {
                for (int j = 0; j < 2; j++) {
                    // Fish values are written as single bytes, so only -128..127 round-trips; e.g.
                    // 200 is stored as its low byte and readByte returns -56.
                    out.writeByte(fishRecords[i][j]);
                }
            }
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 3; j++) {
                    out.writeInt(medalCounts[i][j]);
                }
            }
            byte[] bytes = buffer.toByteArray();
            // The first record added to a new store gets ID 1, so the first save adds it and later
            // saves overwrite ID 1 in place; the finally block closes the store even when writing
            // fails.
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            System.out.println("error in save prefs");
            return false;
        }
    }
    
    public final boolean load() {
        try {
            // Opening with false makes a missing store throw, which the catch turns into a false
            // result, the same as an empty store.
            RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
            byte[] bytes;
            try {
                if (store.getNumRecords() == 0) {
                    return false;
                }
                bytes = store.getRecord(1);
            } finally {
                // The record bytes are fetched before the store is closed and parsed only after it
                // is released.
                store.closeRecordStore();
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            // Fields are assigned as they are read, so a record that is too short and throws part
            // way leaves the earlier fields overwritten and the later ones as they were.
            loaded = dis.readBoolean();
            soundMode = dis.readInt();
            vibrationOn = dis.readBoolean();
            arrowMode = dis.readInt();
            step = dis.readInt();
            counter = dis.readInt();
            townName = dis.readUTF();
            languageCode = dis.readUTF();
            highScores = new int[5];
            flags = new boolean[5];
            for (int i = 0; i < 5; i++) {
                flags[i] = dis.readBoolean();
                highScores[i] = dis.readInt();
            }
            slots = new CharacterView[6];
            for (int i = 0; i < 6; i++) {
                slots[i] = new CharacterView();
                slots[i].active = dis.readBoolean();
                slots[i].variant = dis.readInt();
                slots[i].torsoStyle = dis.readInt();
                slots[i].torsoColor = dis.readInt();
                slots[i].legStyle = dis.readInt();
                slots[i].legColor = dis.readInt();
                slots[i].hairColor = dis.readInt();
                slots[i].accessoryColor = dis.readInt();
                slots[i].hairStyle = dis.readInt();
                slots[i].accessoryStyle = dis.readInt();
                slots[i].compact = dis.readBoolean();
                slots[i].label = dis.readUTF();
            }
            fishRecords = new int[12][];
            for (int i = 0; i < 12; i++) {
                fishRecords[i] = new int[2];
                for (int j = 0; j < 2; j++) {
                    fishRecords[i][j] = dis.readByte();
                }
            }
            medalCounts = new int[5][];
            for (int i = 0; i < 5; i++) {
                medalCounts[i] = new int[3];
                for (int j = 0; j < 3; j++) {
                    medalCounts[i][j] = dis.readInt();
                }
            }
            return true;
        } catch (Exception e) {
            System.out.println("error in load prefs");
        }
        return false;
    }
}
