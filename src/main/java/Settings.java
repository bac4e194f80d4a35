public final class Settings
{
   public short mode = 0;
   public short frame;
   public short sequence;
   public boolean moving;
   public boolean live;
   public byte[] data;
   public short classId = -1;
   public short subId = -1;
   public boolean paused;
   public boolean finished;

   public Settings()
   {
      this.frame = 0;
      this.live = false;
      this.paused = false;
      this.moving = true;
      this.finished = false;
   }
}
