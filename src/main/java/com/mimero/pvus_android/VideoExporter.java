/*
 * Encodes a sequence of captured bitmaps into an H.264 MPEG-4 file on a background thread.
 * startRecording builds a VideoEncodeTask, configures its size, frame count and output file, and
 * runs it on the thread pool. For each frame, the worker asks the main thread through
 * publishProgress to capture a bitmap from the listener. The two threads hand each bitmap over
 * through a one-slot FrameSlot guarded by its monitor. The worker converts the bitmap to YUV,
 * queues it to MediaCodec and drains the encoded output into a MediaMuxer, and onPostExecute
 * reports the file path and outcome to the listener.
 */
package com.mimero.pvus_android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class VideoExporter {
    public VideoEncodeTask task;
    public MainActivity.Listener listener;
    /**
     * Lazily created shared instance; startRecording replaces task each time, so only the latest
     * task can be cancelled through cancelTask.
     */
    public static VideoExporter instance = null;

    public static synchronized VideoExporter getInstance() {
        if (instance == null) {
            instance = new VideoExporter();
        }
        return instance;
    }

    public void setListener(MainActivity.Listener listener) {
        this.listener = listener;
    }

    public void startRecording(Context context, int frameCount, int width, int height, int frameRate, String path) {
        task = new VideoEncodeTask();
        // configure2 must run before execution, because doInBackground reads the frame count, size
        // and output file it sets.
        this.task.configure2(context, frameCount, width, height, path);
        this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        this.task.setFrameRate(frameRate);
    }

    /**
     * cancel(true) interrupts the worker, which then stops feeding frames; clearing task makes a
     * repeated call do nothing.
     */
    public void cancelTask() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    /**
     * Encoding runs in doInBackground, while onProgressUpdate and onPostExecute run on the main
     * thread; the listener must be set before frames are requested, since onProgressUpdate calls
     * it without a null check.
     */
    public class VideoEncodeTask extends AsyncTask<Void, Integer, Void> {

        public static final boolean DEBUG = false;
        public static final String LOG_TAG = "INFO";

        public static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
        public static final int DEFAULT_FPS = 10;

        public int frameCount;
        /**
         * Used both for presentation times and for the encoder's KEY_FRAME_RATE; a rate of zero
         * would divide by zero in frameTimeUs.
         */
        public int frameRate = DEFAULT_FPS;
        public int width = -1, height = -1;
        public int bitrate = -1;

        public Context context;
        public File outputFile;
        public File muxerFile = null;
        /**
         * Copied from frameCount in prepareAndEncode; feedFrames sends this many frames before the
         * end-of-stream buffer.
         */
        public int frameTotal;
        public MediaCodec encoder;
        public MediaMuxer muxer;
        public int trackIndex;
        /**
         * Track returned by muxer.addTrack and used for every writeSampleData call; trackIndex is
         * only ever reset to -1.
         */
        public int muxerTrack;
        /**
         * Set once the muxer starts on the first output format change; samples arriving before
         * that are refused, and a second format change is rejected.
         */
        public boolean muxerStarted;
        /** Whether encodeVideo ran to its end: only then is the video reported done. */
        public boolean encoded;

        public Bitmap lastBitmap;
        /**
         * One-bitmap hand-off between the main thread, which fills it in onProgressUpdate, and the
         * worker, which empties it in fillFrame; both sides wait and notify on this object.
         */
        public FrameSlot frameSlot;

        /**
         * Y, U and V values for grey pixels, indexed by the shared channel value and filled once
         * by initLookupTables before the first conversion.
         */
        public int[] yLookup = new int[256];
        public int[] uLookup = new int[256];
        public int[] vLookup = new int[256];
        public boolean lookupReady = false;

        /**
         * takeFrame and putFrame take no lock themselves; callers hold the slot's monitor, and
         * hasFrame re-enters that same lock.
         */
        public class FrameSlot {
            public Bitmap frame = null;

            public boolean hasFrame() {
                synchronized (this) {
                    return frame != null;
                }
            }

            public Bitmap takeFrame() {
                Bitmap temp = frame;
                frame = null;
                return temp;
            }

            public void putFrame(Bitmap bitmap) {
                frame = bitmap;
            }
        }

        public void prepareAndEncode() {
            // Set member variables.
            this.frameTotal = this.frameCount;
            this.muxerFile = this.outputFile;
            // Bits per second scale with the frame area, for example 640x480 gives 614400.
            this.bitrate = this.width * this.height * 2;
            try {
                encoded = encodeVideo();
            } catch (Exception e) {
                // Any encoding failure is logged here, so doInBackground still returns normally,
                // and the video is reported as failed.
                e.printStackTrace();
                Log.d(LOG_TAG, "Ecode end.");
            }
        }

        /**
         * Define Y, U, V lookups for grey pixels.
         */
        public final void initLookupTables() {
            // Repeated calls return at once, so fillFrame can call this for every frame.
            if (lookupReady) return;
            for (int i = 0; i < 256; i++) {
                int onebyte = i & 0xffffff;
                int r, g, b;
                r = g = b = onebyte;

                // Worked values: for a grey level i, the U and V weights each sum to zero, so U
                // and V are always 128; Y is ((220*255+128)>>8)+16 = 235 for i=255 and 16 for i=0.
                int Y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                int U = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int V = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                Y = Y < 0 ? 0 : (Y > 255 ? 255 : Y);
                U = U < 0 ? 0 : (U > 255 ? 255 : U);
                V = V < 0 ? 0 : (V > 255 ? 255 : V);
                yLookup[i] = Y;
                uLookup[i] = U;
                vLookup[i] = V;
            }
            lookupReady = true;
        }

        /**
         * Writes NV12: a full Y plane of width*height bytes, then interleaved U,V pairs taken from
         * the pixel at each even row and even column. For example, width 4 and height 2 put Y at
         * 0..7 and U,V pairs at 8..11, from pixels (0,0) and (0,2). output needs width*height*3/2
         * bytes and input needs at least width*height pixels; alpha is ignored.
         */
        public final void argbToNv12(int[] input, int width, int height, byte[] output) {
            final int frameSize = width * height;
            int pixIndex = 0;
            int yIndex = 0;
            int uvIndex = frameSize;
            int R, G, B;
            int Y, U, V;
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    int a = (input[pixIndex++]);
                    R = (a & 0x00ff0000) >> 16;
                    G = (a & 0x0000ff00) >> 8;
                    B = (a & 0x000000ff) >> 0;

                    // Grey pixels take the precomputed table values, and the others use the same
                    // integer formulas computed inline and clamped to 0..255.
                    boolean isWhiteOrBlack = (R == G) && (G == B);

                    if (isWhiteOrBlack) {
                        Y = yLookup[R];
                    } else {
                        Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                        Y = Y < 0 ? 0 : (Y > 255 ? 255 : Y);
                    }
                    output[yIndex] = (byte) Y;
                    yIndex++;

                    if (j % 2 == 0 && i % 2 == 0) {
                        if (isWhiteOrBlack) {
                            U = uLookup[R];
                            V = vLookup[R];
                        } else {
                            U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                            U = U < 0 ? 0 : (U > 255 ? 255 : U);

                            V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                            V = V < 0 ? 0 : (V > 255 ? 255 : V);
                        }
                        output[uvIndex] = (byte) U;
                        uvIndex++;
                        output[uvIndex] = (byte) V;
                        uvIndex++;
                    }
                }
            }

        }

        /**
         * Writes planar I420: the Y plane, then a U plane from width*height and a V plane from
         * width*height*5/4. U comes from even rows and V from odd rows, both at even columns.
         * Example: width 4 and height 2 put U at 8..9 from row 0 and V at 10..11 from row 1.
         */
        public final void argbToI420(int[] input, int width, int height, byte[] output) {
            final int frameSize = width * height;
            int pIndex = 0;
            int yIndex = 0;
            int uIndex = frameSize;
            int vIndex = frameSize + frameSize / 4;

            int R, G, B;
            int Y, U, V;
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    int a = (input[pIndex++]);
                    R = (a & 0x00ff0000) >> 16;
                    G = (a & 0x0000ff00) >> 8;
                    B = (a & 0x000000ff) >> 0;

                    boolean isWhiteOrBlack = (R == G) && (G == B);

                    if (isWhiteOrBlack) {
                        Y = yLookup[R];
                    } else {
                        Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                        Y = Y < 0 ? 0 : (Y > 255 ? 255 : Y);
                    }
                    output[yIndex] = (byte) Y;

                    ++yIndex;
                    if (j % 2 == 0 && i % 2 == 0) {
                        if (isWhiteOrBlack) {
                            U = uLookup[R];
                        } else {
                            U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                            U = U < 0 ? 0 : (U > 255 ? 255 : U);
                        }
                        output[uIndex] = (byte) U;
                        ++uIndex;

                    } else if (j % 2 == 0) {
                        if (isWhiteOrBlack) {
                            V = vLookup[R];
                        } else {
                            V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                            V = V < 0 ? 0 : (V > 255 ? 255 : V);
                        }
                        output[vIndex] = (byte) V;
                        ++vIndex;
                    }
                }
            }
        }

        /**
         * Calculates the timestamp for a video frame.
         *
         * @param frameIndex index of the frame
         * @return presentation time in microseconds
         */
        public final long frameTimeUs(int frameIndex) {
            // Example: at 10 fps, frame 3 gives 3000000/10 + 132 = 300132 microseconds; the long
            // multiply keeps large frame indexes from overflowing int.
            return (frameIndex * 1000000L) / frameRate + 132;
        }

        /**
         * Feed the encodeVideo() with video frames.
         *
         * @param encoder     the encoder to receive frames.
         * @param colorFormat the color format the encoder was configured with.
         * @return successful or not.
         */
        @SuppressLint("InlinedApi")
        public final boolean feedFrames(MediaCodec encoder, int colorFormat) {
            int encode_frame = 0;
            boolean feedEnd = false;
            ByteBuffer[] inputBuffers = encoder.getInputBuffers();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            final int TIMEOUT_USEC = 10000;

            // A Y plane plus two quarter-size chroma planes, so 640x480 gives 460800 bytes; the
            // buffer is reused for every frame.
            int frameSize = width * height * 3 / 2;
            byte[] frameBuffer = new byte[frameSize];

            // A cancelled task gets no more frames (publishProgress then does nothing), so feeding
            // stops there and encodeVideo releases the encoder and muxer.
            while (!feedEnd && !isCancelled()) {
                // A negative index means no input buffer came free within 10 ms; the loop retries
                // without advancing the frame count.
                int inputBufferIndex = encoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufferIndex >= 0) {
                    long ptsUs = frameTimeUs(encode_frame);
                    // Once frameTotal frames are queued, an empty buffer flagged end of stream is
                    // sent and the encoder is drained to its end.
                    if (encode_frame >= frameTotal) {
                        encoder.queueInputBuffer(inputBufferIndex, 0, 0, ptsUs,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        drainEncoder(true, bufferInfo);
                        feedEnd = true;
                    } else {
                        // Fill the frame with data.
                        try {
                            // Blocks until the main thread supplies this frame's bitmap; if
                            // conversion throws, the frame is replaced by an all-zero buffer.
                            fillFrame(encode_frame, colorFormat, frameBuffer);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i(LOG_TAG, "meet a different type of image");
                            Arrays.fill(frameBuffer, (byte) 0);
                        }
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        inputBuffer.clear();
                        inputBuffer.put(frameBuffer);
                        encoder.queueInputBuffer(inputBufferIndex, 0, frameSize,
                                ptsUs, 0);
                        // Draining after each queued frame frees output buffers, so the encoder
                        // keeps accepting input.
                        drainEncoder(false, bufferInfo);
                    }
                    encode_frame += 1;
                }
            }
            // Returns true both on a normal finish and on cancellation.
            return true;
        }

        public VideoEncodeTask() {
            super();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            // A zero or negative frameCount skips encoding; onPostExecute then reports the empty
            // file as failed.
            if (this.frameCount > 0) {
                prepareAndEncode();
            }
            return null;
        }

        /**
         * Moves encoded output from the encoder into the muxer.
         *
         * @param endOfStream whether to wait until the encoder reports end of stream
         * @param bufferInfo  buffer info reused for each output buffer
         */
        public final void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo bufferInfo) {
            final int TIMEOUT_USEC = 10000;

            // Any exception from signalEndOfInputStream is ignored; the end-of-stream flag that
            // feedFrames queued also ends the stream.
            if (endOfStream) {
                try {
                    encoder.signalEndOfInputStream();
                } catch (Exception x) {
                }
            }

            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
            while (true) {
                int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo,
                        TIMEOUT_USEC);
                // Without end of stream, an empty poll ends this drain; at end of stream, polling
                // continues until the flagged buffer arrives.
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        break;
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = encoder.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer can add the track only from the encoder's actual output format, so
                    // it starts here, before any sample is written.
                    if (muxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = encoder.getOutputFormat();
                    muxerTrack = muxer.addTrack(newFormat);
                    muxer.start();
                    muxerStarted = true;
                } else if (encoderStatus < 0) {
                    // Other negative statuses are ignored.
                } else {
                    ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderStatus];
                    if (encoderOutputBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer "
                                + encoderStatus + " was null");
                    }
                    // Codec config data is not written as a sample; the muxer gets it through the
                    // output format added above.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {
                        if (!muxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }
                        // position and limit bound the sample to this buffer's encoded bytes;
                        // write errors are logged and the sample is dropped.
                        encoderOutputBuffer.position(bufferInfo.offset);
                        encoderOutputBuffer.limit(bufferInfo.offset
                                + bufferInfo.size);
                        try {
                            muxer.writeSampleData(muxerTrack, encoderOutputBuffer,
                                    bufferInfo);
                        } catch (Exception e) {
                            Log.i(LOG_TAG, "Too many frames");
                        }
                    }

                    // The buffer goes back to the encoder whether or not it was written.
                    encoder.releaseOutputBuffer(encoderStatus, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        }

        @SuppressLint("InlinedApi")
        public boolean encodeVideo() throws Exception {
            this.trackIndex = -1;
            try {
                // Takes the first encoder in the device list that names video/avc.
                MediaCodecInfo codecInfo = findEncoder(MIME_TYPE);
                if (codecInfo == null) {
                    Log.e(LOG_TAG,
                            "Unable to find an appropriate codec for " + MIME_TYPE);
                    return false;
                }

                Log.d(LOG_TAG, "Found Codec: " + codecInfo.getName());
                // Find a color format supported by the device.
                int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                try {
                    colorFormat = selectColorFormat(codecInfo, MIME_TYPE);
                } catch (Exception e) {
                }
                Log.d(LOG_TAG, "COLOR FORMAT: " + colorFormat);
                final MediaFormat mediaFormat = MediaFormat.createVideoFormat(
                        MIME_TYPE, width, height);
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        colorFormat);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                // Key frame interval, in seconds as MediaFormat defines it.
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

                // Initialize the MediaCodec and start the encoder.
                encoder = MediaCodec.createByCodecName(codecInfo.getName());
                encoder.configure(mediaFormat, null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                String outputFliePath = muxerFile.getAbsolutePath();
                try {
                    // If creating the muxer fails it stays null, and the first output format
                    // change then throws; prepareAndEncode catches that, and the video is reported
                    // failed.
                    muxer = new MediaMuxer(outputFliePath,
                            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                // feedFrames only returns true, so encoded becomes true whenever feeding ends
                // without an exception.
                return feedFrames(encoder, colorFormat);
            } finally {
                // Encoder and muxer are released on every exit; muxer stays null if its
                // constructor failed. Only a started muxer can stop, and an encoder whose configure
                // or start failed may refuse to, so neither keeps the other from its release.
                if (encoder != null) {
                    try {
                        encoder.stop();
                    } catch (IllegalStateException x) {
                    }
                    encoder.release();
                }
                if (muxer != null) {
                    if (muxerStarted) {
                        muxer.stop();
                    }
                    muxer.release();
                }
            }
        }

        public final void fillFrame(int frameIndex, int colorFormat, byte[] output) {
            // publishProgress asks the main thread to capture this frame, and the worker then
            // waits for it in the slot.
            publishProgress(frameIndex);
            Bitmap bitmap = null;
            synchronized (frameSlot) {
                try {
                    while (!frameSlot.hasFrame()) {
                        frameSlot.wait();
                    }
                    bitmap = frameSlot.takeFrame();
                    // Wakes the main thread if it is waiting for the slot to empty before storing
                    // the next bitmap.
                    frameSlot.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            initLookupTables();
            // Only an interrupted wait, in a cancelled task, leaves no bitmap (a null capture never
            // fills the slot): output keeps its previous contents, and the task reports nothing.
            if (bitmap == null) {
                return;
            }

            // Pixels are read at the bitmap's own size but converted at the task's width and
            // height; a bitmap with fewer than width*height pixels makes conversion throw, and
            // feedFrames then sends a zero-filled frame.
            int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0,
                    bitmap.getWidth(), bitmap.getHeight());

            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                argbToNv12(argb, width, height, output);
            } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                argbToI420(argb, width, height, output);
            }
        }

        @Override
        public void onPostExecute(Void result) {
            // Reports the output path only when a listener is set, as "DONE" once encoded, else
            // as "FAILED".
            if (listener != null) {
                listener.saveRecording(encoded ? "DONE" : "FAILED", outputFile.getPath());
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Runs on the main thread; the listener captures the requested frame at the task's
            // size.
            Bitmap bitmap = listener.captureFrame(values[0], width, height);
            synchronized (frameSlot) {
                try {
                    // Waits while the worker has not yet taken the previous bitmap, so the slot
                    // never holds more than one frame.
                    while (frameSlot.hasFrame()) {
                        Log.d(LOG_TAG, "wait for push.");
                        frameSlot.wait();
                    }
                    Log.d(LOG_TAG, "push " + values[0]);
                    frameSlot.putFrame(bitmap);
                    frameSlot.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(LOG_TAG, " " + values[0]);
        }

        /**
         * Sets size, count and a fresh slot, then creates an empty file named by path in a folder
         * named "." plus the yyyy-MM-dd date, under the app's external Pictures directory;
         * creation failures are only logged.
         */
        public void configure2(Context context, int frameCount, int width, int height, String path) {
            this.context = context;
            this.frameCount = frameCount;
            this.width = width;
            this.height = height;
            this.frameSlot = new FrameSlot();
            String filePath = "." + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            this.outputFile = new File(dir, path);
            try {
                this.outputFile.createNewFile();
            } catch (Exception x) {
                x.printStackTrace();
            }
        }

        public final MediaCodecInfo findEncoder(String mimeType) {
            // Scans codecs in MediaCodecList order and skips decoders; the MIME type match ignores
            // case.
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

                if (!codecInfo.isEncoder()) {
                    continue;
                }

                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        return codecInfo;
                    }
                }
            }
            return null; // Can't find any suitable encoder.
        }

        /**
         * Returns the first supported layout in the order the codec lists its formats, or 0 when
         * it lists neither.
         */
        public final int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                int colorFormat = capabilities.colorFormats[i];
                if (isSupportedColorFormat(colorFormat)) {
                    return colorFormat;
                }
            }

            return 0;
        }

        /**
         * Determines if we know how to work with the given color format.
         *
         * @param colorFormat the color format that shall be checked
         * @return {@code true} if color format can be used; {@code false} otherwise
         */
        public final boolean isSupportedColorFormat(int colorFormat) {
            // Accepts only the two YUV420 layouts that fillFrame can convert.
            switch (colorFormat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    return true;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    return true;
                default:
                    return false;
            }
        }

        public void setFrameRate(int rate) {
            this.frameRate = rate;
        }

    }
}
