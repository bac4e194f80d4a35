/**
 * Mutable data holder with no methods. A new instance starts with isHidden true, the other flags
 * false, nextScript and nameText 0, placeLine and lineScript -1, and scriptIds null.
 */
public final class Settings
{
   public short nameText = 0;
   public int nextScript;
   public short friendshipLevel;
   public boolean isHidden;
   public boolean locked;
   public byte[] scriptIds;
   public short placeLine = -1;
   public short lineScript = -1;
   public boolean flipped;
   public boolean talkedTo;

   public Settings()
   {
      this.nextScript = 0;
      this.locked = false;
      this.flipped = false;
      this.isHidden = true;
      this.talkedTo = false;
   }
}
