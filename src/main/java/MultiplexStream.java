import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class MultiplexStream extends InputStream implements Runnable {
    private int requestId;
    private int counter;
    private SocketConnection socket;
    private DataInputStream input;
    private DataOutputStream output;
    private byte[] buffer;
    private DataOutputStream rawOutput;
    private boolean idle;
    private Vector channels;
    private MultiplexStream master;
    private int state;
    private int length;
    private int offset;
    private boolean ready;
    private final Object lock = new Object();
    public int bytesRead;
    private boolean mirrorEnabled;
    private PageLoader listener;
    private boolean traced;

    public final void send(byte[] data, String url, PageLoader loader, boolean mirror, boolean extraOption) {
      try {
      if (!url.equals(RecordUtil.sessionAddress)) {
         release();
      }

      configure(loader, mirror);
      synchronized(RecordUtil.sessionLock) {
         if (RecordUtil.activeSession == null) {
            RecordUtil.activeSession = new MultiplexStream();
            RecordUtil.sessionTask = new DelayedTask(18);
            BrowserCanvas.instance2.timer.schedule(RecordUtil.sessionTask, 1000L, 1000L);
         }

         this.master = RecordUtil.activeSession;
      }

      synchronized(this.master) {
         this.master.configure(loader, mirror);
         if (this.master.socket == null) {
            MultiplexStream session = this.master;
            String address = url;
            MultiplexStream connecting = session;
            session.channels = new Vector(3);
            RecordUtil.sessionAddress = address;

            try {
               connecting.socket = (SocketConnection)Connector.open(address, 3, RecordUtil.connectTimeouts);
               connecting.socket.setSocketOption((byte)1, 0);
               connecting.rawOutput = connecting.socket.openDataOutputStream();
               connecting.rawOutput.writeByte(0);
               RecordUtil.addResponseBytes(address.length());
               if (RecordUtil.backupPending) {
                  connecting.rawOutput.writeByte(0);
                  connecting.output = connecting.rawOutput;
                  connecting.input = connecting.socket.openDataInputStream();
               } else {
                  connecting.rawOutput.writeByte(1);
                  connecting.output = RecordUtil.writeHandshake(connecting.rawOutput);
                  PageReader handshake = new PageReader(connecting.listener, connecting.socket.openDataInputStream(), connecting.mirrorEnabled, connecting.traced);
                  connecting.rawOutput.flush();
                  if (handshake.needsRetry()) {
                     RecordUtil.checkLicense();
                     connecting.output = RecordUtil.writeHandshake(connecting.rawOutput);
                     connecting.rawOutput.flush();
                     if (handshake.needsRetry()) {
                        throw RecordUtil.baseException;
                     }
                  }

                  connecting.input = new DataInputStream(handshake);
               }

               RecordUtil.startThread(connecting);
            } catch (IOException e) {
               connecting.disconnect();
               throw e;
            } catch (Throwable e) {
               connecting.disconnect();
               throw RecordUtil.baseException;
            }
         }

         if (this.requestId == 0) {
            this.buffer = new byte[1024];
            this.requestId = ++this.master.counter;
         }

         if (this.master.idle) {
            byte[] hello = (new StringBuffer(RecordUtil.getSafeToken(0))).append('\u0000').append(RecordUtil.appVersion).append('\u0000').toString().getBytes();
            this.master.writeFrame(128, 1, hello, 0, hello.length);
            if (RecordUtil.addResponseBytes(PageLoader.sharedBuffer.size()) || RecordUtil.isTimeLimitReached()) {
               BrowserCanvas.instance2.showInfo(RecordUtil.getStringEntry(683));
               this.listener.hasError = true;
            }
         }

         this.master.writeFrame(5, this.requestId, null, 0, 0);
         int payloadLength = data.length;
         if (this.listener != null) {
            this.listener.resetState();
            payloadLength = this.listener.writeFiltered(null, data, 0, data.length);
            this.listener.resetState();
         }

         int remaining = payloadLength;

         // the payload goes out in chunks of at most 65533 bytes, the last one as frame type 11
         while(remaining > 65533) {
            this.master.writeFrame(10, this.requestId, data, payloadLength - remaining, 65533);
            remaining -= 65533;
         }

         this.master.writeFrame(11, this.requestId, data, payloadLength - remaining, remaining);
         this.state = 1;
         this.master.channels.addElement(this);
         this.master.idle = false;
      }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

    public MultiplexStream() {
      this.idle = true;
   }

    private void configure(PageLoader loader, boolean mirror) {
      this.listener = loader;
      this.mirrorEnabled = mirror;
      this.traced = true;
   }

    public final void close() {
      if (this.master != null) {
         this.master.closeChannel(this.requestId, 7);
      }

   }

    private synchronized void closeChannel(int channelId, int type) {
      for(int index = 0; index < this.channels.size(); ++index) {
         MultiplexStream channel;
         if ((channel = (MultiplexStream)this.channels.elementAt(index)).requestId == channelId) {
            if (type == 6 && channel.ready) {
               channel.state = 2;
               return;
            }

            this.channels.removeElement(channel);
            channel.state = 3;

            try {
               this.writeFrame(type, channelId, null, 0, 0);
               return;
            } catch (Exception e) {
               return;
            }
         }
      }

   }

    private void disconnect() {
      try {
         synchronized(RecordUtil.sessionLock) {
            if (RecordUtil.activeSession == this) {
               RecordUtil.activeSession = null;
               RecordUtil.sessionTask = null;
            }
         }
      } catch (Exception e) {
      }

      DelayedTask closer;
      (closer = new DelayedTask(20)).items.addElement(this.rawOutput);
      closer.items.addElement(this.input);
      closer.items.addElement(this.socket);
      RecordUtil.startThread(closer);
      this.output = null;
      this.input = null;
      this.socket = null;
      int index = 0;

      try {
         while(true) {
            if (index >= this.channels.size()) {
               this.channels.removeAllElements();
               break;
            }

            ((MultiplexStream)this.channels.elementAt(index)).state = 3;
            ++index;
         }
      } catch (Exception e) {
      }

   }

    public static void release() {
      synchronized(RecordUtil.sessionLock) {
         if (RecordUtil.activeSession != null) {
            RecordUtil.activeSession.disconnect();
         }

         RecordUtil.activeSession = null;
      }
   }

    public final void run() {
      try {
         short frameLength;
         do {
            if (RecordUtil.activeSession != this) {
               return;
            }

            byte frameType = this.input.readByte();
            frameLength = this.input.readShort();
            RecordUtil.sessionTask.deadline = -1L;
            switch(frameType) {
            case 4:
               this.disconnect();
               break;
            case 6:
            case 7:
               short closedId = this.input.readShort();
               this.closeChannel(closedId, frameType);
               break;
            case 10:
               short channelId = this.input.readShort();
               int payloadLength = frameLength - 2;
               MultiplexStream channel;
               if ((channel = this.findChannel(channelId)) != null && channel.state == 1) {
                  while(channel.ready && channel.state == 1) {
                     RecordUtil.waitOn(channel.lock, 1000);
                  }

                  for(int received = 0; received < payloadLength; received += this.input.read(channel.buffer, received, payloadLength - received)) {
                  }

                  if (this.listener != null && this.listener.replyCopy != null && (RecordUtil.snapshotPages || RecordUtil.enabledFlag) && this.mirrorEnabled) {
                     for(int index = 0; index < payloadLength; ++index) {
                        this.listener.replyCopy.write(channel.buffer[index]);
                     }
                  }

                  channel.offset = 0;
                  channel.length = payloadLength;
                  channel.ready = true;
                  RecordUtil.notifyObject(channel.lock);
               } else {
                  RecordUtil.skipFully(this.input, payloadLength);
               }
               break;
            default:
               RecordUtil.skipFully(this.input, frameLength);
            }
         } while(!RecordUtil.backupPending || !RecordUtil.addRequestBytes(frameLength + 3) && !RecordUtil.isTimeLimitReached() || this.listener == null);

         BrowserCanvas.instance2.showInfo(RecordUtil.getStringEntry(683));
         this.listener.hasError = true;
      } catch (Exception e) {
         this.disconnect();
      }
   }

    public final int read() {
      while(!this.ready) {
         if (this.state == 3) {
            return -1;
         }

         RecordUtil.waitOn(this.lock, 1000);
      }

      byte value = this.buffer[this.offset++];
      if (this.offset >= this.length) {
         this.ready = false;
         RecordUtil.notifyObject(this.lock);
         if (this.state == 2) {
            this.master.closeChannel(this.requestId, 7);
         }
      }

      ++this.bytesRead;
      return value & 255;
   }

    private synchronized void writeFrame(int type, int channelId, byte[] data, int offset, int count) {
      try {
      if (!this.idle && (type == 5 || type == 1)) {
         RecordUtil.sessionTask.deadline = System.currentTimeMillis() + 10000L;
      }

      this.output.writeByte(type);
      if (data == null) {
         this.output.writeShort(2);
         this.output.writeShort(channelId);
         RecordUtil.addResponseBytes(10);
      } else {
         this.output.writeShort(count + 2);
         this.output.writeShort(channelId);
         int sentLength;
         if (this.listener != null) {
            sentLength = count;
            this.listener.resetState();

            try {
               this.listener.writeFiltered(this.output, data, offset, offset + count);
            } catch (OutOfMemoryError e) {
               PageLoader.sharedBuffer = new ByteBuffer();
               RecordUtil.sessionOutput = null;
               this.listener.releaseBuffers();
               this.disconnect();
               throw e;
            }

            this.listener.resetState();
         } else {
            sentLength = count;
            this.output.write(data, offset, count);
         }

         RecordUtil.addResponseBytes(sentLength + 10);
      }

      if (!RecordUtil.backupPending) {
         try {
            RecordUtil.flushBuffer(true);
            if (RecordUtil.addResponseBytes(0) || RecordUtil.isTimeLimitReached()) {
               this.listener.hasError = true;
            }
         } catch (OutOfMemoryError e) {
            PageLoader.sharedBuffer = new ByteBuffer();
            RecordUtil.sessionOutput = null;
            this.listener.releaseBuffers();
            this.disconnect();
            throw e;
         }

         RecordUtil.addResponseBytes(PageLoader.sharedBuffer.size());
         if (RecordUtil.addResponseBytes(0) || RecordUtil.isTimeLimitReached()) {
            BrowserCanvas.instance2.showInfo(RecordUtil.getStringEntry(683));
            this.listener.hasError = true;
         }
      } else {
         this.output.flush();
      }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

   }

    private synchronized MultiplexStream findChannel(int channelId) {
      int index = 0;

      while(index < this.channels.size()) {
         MultiplexStream channel;
         if ((channel = (MultiplexStream)this.channels.elementAt(index)).state == 3) {
            this.channels.removeElementAt(index);
         } else {
            if (channel.requestId == channelId) {
               return channel;
            }

            ++index;
         }
      }

      return null;
   }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
