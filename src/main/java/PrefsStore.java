import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

//preferences store, saves at slot 1 in rms
public final class PrefsStore implements Updatable {
    
    public String recordStoreName;
    public int stage;
    public boolean musicOn;
    public GameCanvas2 host;
    public int mode;
    public int step;
    public int counter;
    public String name;
    public String label;
    public boolean loaded;
    public int[] timers;
    public boolean[] flags;
    public int[][] scores;
    public int[][] bests;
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
        stage = 0;
        host.stopMusic();
        musicOn = true;
        mode = 0;
        if (label == null) {
            label = "";
        }
        resetArrays();
        resetGame();
    }
    
    public final void resetGame() {
        host.playerSim = new CharacterView();
        step = 1;
        counter = 0;
        name = "";
        scores = new int[12][];
        for (int i = 0; i < 12; i++) {
            scores[i] = new int[2];
            for (int j = 0; j < 2; j++) {
                scores[i][j] = 0;
            }
        }
    }
    
    private void resetArrays() {
        timers = new int[5];
        flags = new boolean[5];
        for (int i = 0; i < 5; i++) {
            flags[i] = true;
            timers[i] = 0;
        }
        bests = new int[5][];
        for (int i = 0; i < 5; i++) {
            bests[i] = new int[3];
            for (int j = 0; j < 3; j++) {
                bests[i][j] = 0;
            }
        }
    }
    
    public final boolean save() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            loaded = true;
            out.writeBoolean(loaded);
            out.writeInt(stage);
            out.writeBoolean(musicOn);
            out.writeInt(mode);
            out.writeInt(step);
            out.writeInt(counter);
            out.writeUTF(name);
            out.writeUTF(label);
            for (int i = 0; i < 5; i++) {
                out.writeBoolean(flags[i]);
                out.writeInt(timers[i]);
            }
            for (int i = 0; i < 6; i++) {
                out.writeBoolean(slots[i].active);
                out.writeInt(slots[i].variant);
                out.writeInt(slots[i].torsoHeight);
                out.writeInt(slots[i].hairIndex);
                out.writeInt(slots[i].legHeight);
                out.writeInt(slots[i].faceIndex);
                out.writeInt(slots[i].hatIndex);
                out.writeInt(slots[i].shoeIndex);
                out.writeInt(slots[i].pose);
                out.writeInt(slots[i].weaponIndex);
                out.writeBoolean(slots[i].compact);
                out.writeUTF(slots[i].label);
            }
            for (int i = 0; i < 12; i++) {
                for (int j = 0; j < 2; j++) {
                    out.writeByte(scores[i][j]);
                }
            }
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 3; j++) {
                    out.writeInt(bests[i][j]);
                }
            }
            byte[] bytes = buffer.toByteArray();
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
            RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
            byte[] bytes;
            try {
                if (store.getNumRecords() == 0) {
                    return false;
                }
                bytes = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            loaded = dis.readBoolean();
            stage = dis.readInt();
            musicOn = dis.readBoolean();
            mode = dis.readInt();
            step = dis.readInt();
            counter = dis.readInt();
            name = dis.readUTF();
            label = dis.readUTF();
            timers = new int[5];
            flags = new boolean[5];
            for (int i = 0; i < 5; i++) {
                flags[i] = dis.readBoolean();
                timers[i] = dis.readInt();
            }
            slots = new CharacterView[6];
            for (int i = 0; i < 6; i++) {
                slots[i] = new CharacterView();
                slots[i].active = dis.readBoolean();
                slots[i].variant = dis.readInt();
                slots[i].torsoHeight = dis.readInt();
                slots[i].hairIndex = dis.readInt();
                slots[i].legHeight = dis.readInt();
                slots[i].faceIndex = dis.readInt();
                slots[i].hatIndex = dis.readInt();
                slots[i].shoeIndex = dis.readInt();
                slots[i].pose = dis.readInt();
                slots[i].weaponIndex = dis.readInt();
                slots[i].compact = dis.readBoolean();
                slots[i].label = dis.readUTF();
            }
            scores = new int[12][];
            for (int i = 0; i < 12; i++) {
                scores[i] = new int[2];
                for (int j = 0; j < 2; j++) {
                    scores[i][j] = dis.readByte();
                }
            }
            bests = new int[5][];
            for (int i = 0; i < 5; i++) {
                bests[i] = new int[3];
                for (int j = 0; j < 3; j++) {
                    bests[i][j] = dis.readInt();
                }
            }
            return true;
        } catch (Exception e) {
            System.out.println("error in load prefs");
        }
        return false;
    }
}
