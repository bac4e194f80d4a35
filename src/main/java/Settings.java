public final class Settings
{
   public short count = 0;
   public int index;
   public short anim;
   public boolean visible;
   public boolean locked;
   public byte[] data;
   public short targetId = -1;
   public short parentId = -1;
   public boolean flipped;
   public boolean dirty;

   public Settings()
   {
      this.index = 0;
      this.locked = false;
      this.flipped = false;
      this.visible = true;
      this.dirty = false;
   }
}
