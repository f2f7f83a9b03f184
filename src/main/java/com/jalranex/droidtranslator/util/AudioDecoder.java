/*
 * Decodes the first audio track of a media file into one byte array of raw decoder output.
 * MediaExtractor reads the compressed samples and MediaCodec decodes them. The constructor opens
 * the file, selects the track and starts the decoder. decodeAll then feeds samples in and drains
 * output until the decoder signals end of stream, and releases both the codec and the extractor,
 * so each instance decodes only once. getSampleRate reports a value only after decodeAll has seen
 * the decoder's output format.
 */
package com.jalranex.droidtranslator.util;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioDecoder {

    private MediaCodec codec;
    private MediaFormat format;
    private MediaExtractor extractor = new MediaExtractor();
    private boolean endOfStream = false;

    public AudioDecoder(String inputFilePath) throws IOException {
        try {
            extractor.setDataSource(inputFilePath);
        } catch (IOException e) {
            // The extractor is released before rethrowing, so a failed open does not keep it open.
            extractor.release();
            throw e;
        }
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat trackFormat = extractor.getTrackFormat(i);
            String mime = trackFormat.getString(MediaFormat.KEY_MIME);
            // Only the first track whose MIME type starts with "audio/" is selected; any later
            // tracks are ignored.
            if (mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                codec = MediaCodec.createDecoderByType(mime);
                codec.configure(trackFormat, null, null, 0);
                break;
            }
        }
        // With no audio track found, the extractor is released and an IllegalArgumentException is
        // thrown instead of an IOException.
        if (codec == null) {
            extractor.release();
            throw new IllegalArgumentException("No mDecoder for file format");
        }

        codec.start();
    }

    public int getSampleRate() {
        // format is filled only on INFO_OUTPUT_FORMAT_CHANGED in decodeAll, so until then the
        // result is -1.
        if (format != null)
            return format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        return -1;
    }

    public byte[] decodeAll() throws IOException {
        ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Once the end-of-stream marker has been queued, no more input buffers are requested, but
        // output keeps being drained.
        boolean inputDone = false;

        try {
        while(!endOfStream) {
            // MediaCodec timeouts are in microseconds, so 1000000 waits up to 1 s for a free input
            // buffer.
            int inputBufIndex = inputDone ? -1 : codec.dequeueInputBuffer(1000000);
            if (inputBufIndex >= 0) {
                ByteBuffer buffer = codecInputBuffers[inputBufIndex];
                int sampleSize = extractor.readSampleData(buffer, 0);
                // A negative size means the extractor has no samples left. An empty buffer flagged
                // END_OF_STREAM then tells the decoder to flush.
                if (sampleSize < 0) {
                    Log.d("MediaDecoder", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                    codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                } else {
                    // The sample's timestamp is passed along, and the extractor then moves to the
                    // next sample.
                    codec.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                    extractor.advance();
                }
            }
                // One output poll per pass, also with a 1 s timeout, so a single pass can
                // block for about 2 s.
                int outputBufferIndex = codec.dequeueOutputBuffer(info, 1000000);
                switch (outputBufferIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d("MediaDecoder", "INFO_OUTPUT_BUFFERS_CHANGED");
                        // The cached array must be refreshed, or later indices would point into
                        // stale buffers.
                        codecOutputBuffers = codec.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        format = codec.getOutputFormat();
                        Log.d("MediaDecoder", "New format " + format);
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        Log.d("MediaDecoder", "dequeueOutputBuffer timed out!");
                        break;
                    default:
                        ByteBuffer outputBuffer = codecOutputBuffers[outputBufferIndex];
                        Log.d("MediaDecoder", "We can't use this buffer but render it due to the API limit, " + outputBuffer);
                        // Copies exactly info.size bytes, so a 4096-byte frame appends 4096 bytes,
                        // then hands the buffer back to the codec for reuse.
                        byte[] dst = new byte[info.size];
                        outputBuffer.get(dst);
                        outputBuffer.clear();
                        outputStream.write(dst);
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                        break;
                }
                // Decoder output reached end of stream, all decoded data has been collected
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        releaseCodec();
                        return outputStream.toByteArray();
                }
        }

        releaseCodec();
        return null;
        } finally {
            // releaseCodec sets codec to null, so this runs only when decoding ended early through
            // an exception, and it frees the codec and the extractor.
            if (codec != null)
                releaseCodec();
        }
    }

    private void releaseCodec() {
        codec.stop();
        codec.release();
        codec = null;
        extractor.release();
        extractor = null;
    }

}
