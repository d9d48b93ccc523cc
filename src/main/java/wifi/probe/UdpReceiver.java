/*
 * Receives UDP datagrams on a port in a background thread and passes each payload to a
 * PacketListener. setPort must come before start3, because the thread reads port only when it
 * binds. start3 starts at most one ReceiveThread until stop halts it and clears receiver.
 * getInstance keeps one shared UdpReceiver, whose listener is the one given on the first call.
 */
package wifi.probe;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Date;

public class UdpReceiver {
    public int port;
    public ReceiveThread receiver;
    public static UdpReceiver instance;
    public PacketListener listener;

    public interface PacketListener
    {
        void onPacket(byte[] data);
    }

    public class ReceiveThread  extends Thread {
        public DatagramSocket server;
        public volatile boolean stopped;
        public Date lastReceived;

        public ReceiveThread(){
            lastReceived = new Date();
            stopped=false;

        }
        /**
         * Closing the socket makes a blocked receive throw, so the loop sees stopped without
         * waiting out the timeout.
         */
        public void halt(){
            stopped = true;
            if(server!=null)
            {
                server.close();
                server = null;
            }
        }
        @Override
        public void run(){
            super.run();
            if(server!=null)
            {
                server.close();
                server = null;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                server = new DatagramSocket(getPort(UdpReceiver.this));

                // The 500 ms timeout bounds each receive, so the stopped flag and the silence
                // check run regularly. If binding fails, server stays null and the loop only
                // reports silence.
                server.setSoTimeout(500);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            while (!stopped) {
                // DatagramPacket cuts datagrams longer than 1024 bytes to the buffer size.
                byte[] recvBuf = new byte[1024];

                DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
                boolean bPacketRecv = false;
                try {
                    // Reads server into a local because halt may null the field from another
                    // thread.
                    DatagramSocket current = server;
                    if(current !=null )
                    {
                        current.receive(packet);
                        bPacketRecv = true;;
                    }
                } catch (IOException ex) {
                    // receive timed out or failed; handled below as no packet
                }
                if (bPacketRecv  ) {
                    // Copies only the received length, so the listener gets an array sized to the
                    // datagram.
                    byte[] rec = Arrays.copyOf(recvBuf, packet.getLength());
                    // The listener is looked up on each packet, so a replaced listener takes
                    // effect on the next one.
                    if(getListener(UdpReceiver.this) !=null) getListener(UdpReceiver.this).onPacket(rec);
                    lastReceived = new Date();
                }else{
                    // Once more than 3000 ms pass with no datagram, onPacket(null) is sent on
                    // every empty pass until a packet arrives and resets lastReceived.
                    if(System.currentTimeMillis()-lastReceived.getTime() > 3000)
                    {
                        if(getListener(UdpReceiver.this) !=null) getListener(UdpReceiver.this).onPacket(null);
                    }
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            DatagramSocket bound = server;
            if(bound!=null)
            {
                bound.close();
            }

        }
    }
    public static int getPort(UdpReceiver reader) {
        return reader.port;
    }public static PacketListener getListener(UdpReceiver reader) {
        return reader.listener;
    }
    public static UdpReceiver getInstance(PacketListener listener)
    {
        if(instance==null)
            instance = new UdpReceiver(listener);

        return instance;
    }
    public void start3() {
        if(receiver == null) {
            receiver = new ReceiveThread();
            receiver.start();
        }
    }
    public void setPort(int port) {
        this.port = port;
    }
    public void stop() {
        if(receiver !=null)
        {
            receiver.halt();
            receiver = null;
        }

    }

    public UdpReceiver(PacketListener listener) {
        this.listener = listener;
    }


}
