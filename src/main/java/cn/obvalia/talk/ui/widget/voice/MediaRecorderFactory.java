/*
 * Builds a MediaRecorder that records from the microphone, trying output format and encoder pairs
 * in a fixed order until one is accepted without throwing. createRecorderPreferringAac chains
 * setMediaRecorderEncoder calls with short-circuit ||, so the first success ends the chain. Each
 * failed attempt resets the recorder and sets the microphone source again, so the next attempt
 * starts from the same state. If all three attempts fail, the recorder is released and null is
 * returned, so callers must check for null.
 */
package cn.obvalia.talk.ui.widget.voice;

import android.media.MediaRecorder;

import cn.cydevex.util.Logger;

public class MediaRecorderFactory {

    public static MediaRecorder createRecorder() {
        // Uses the AAC-first order.
        return createRecorderPreferringAac(true);
    }

    public static MediaRecorder createRecorderPreferringAac(boolean preferAac) {
        MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // With preferAac true the order is AAC, AMR-WB, AMR-NB. With false it is AMR-WB, AAC,
        // AMR-NB. AMR-NB is the last resort in both orders.
        boolean result = preferAac
                ? setMediaRecorderEncoder(EncoderType.kAac, recorder) ||
                setMediaRecorderEncoder(EncoderType.kAmrWb, recorder) ||
                setMediaRecorderEncoder(EncoderType.kAmrNb, recorder)
                : setMediaRecorderEncoder(EncoderType.kAmrWb, recorder) ||
                setMediaRecorderEncoder(EncoderType.kAac, recorder) ||
                setMediaRecorderEncoder(EncoderType.kAmrNb, recorder);

        // Releases the native recorder before null is returned, so nothing is left holding it.
        if (!result) {
            recorder.release();
        }
        return result ? recorder : null;
    }

    private enum EncoderType {
        kAac,
        kAmrWb,
        kAmrNb,
    }

    private static boolean setMediaRecorderEncoder(EncoderType encoderType, MediaRecorder recorder) {
        // Stays true unless one of the setters throws.
        boolean result = true;
        try {
            switch (encoderType) {
                case kAac: {
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    // A 32000 Hz sampling rate is set only for AAC. The AMR branches keep the
                    // recorder's default rate.
                    recorder.setAudioSamplingRate(32000);
                    break;
                }
                case kAmrWb: {
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
                    break;
                }
                case kAmrNb: {
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info("MediaRecorderFactory.setMediaRecorderEncoder.EncoderType = " + encoderType);
            result = false;
            // reset returns the recorder to its initial state, which also clears the audio source.
            // The microphone is set again because setOutputFormat must follow setAudioSource, so
            // without this step the next encoder attempt would fail.
            recorder.reset();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }

        return result;
    }
}
