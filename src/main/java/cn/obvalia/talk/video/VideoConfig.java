/*
 * Turns a resolution preset into concrete capture settings: frame size, frame rate and bit rate.
 */
package cn.obvalia.talk.video;

public class VideoConfig {
    public int width;
    public int height;
    public int frameRate;
    public int bitRate;

    /**
     * Fluent gives 320x240, frame rate 15 and bit rate 250000. SD gives 640x480, 20 and 600000. HD
     * gives 960x540, 20 and 800000. Null leaves all four fields at 0.
     */
    public static VideoConfig fromResolution(VideoResolution resolution) {
        VideoConfig config = new VideoConfig();
        if (resolution == VideoResolution.kResolutionFluent) {
            config.frameRate = 15;
            config.bitRate = 250000;
            config.width = 320;
            config.height = 240;
        } else if (resolution == VideoResolution.kResolutionHd) {
            config.frameRate = 20;
            config.bitRate = 800000;
            config.width = 960;
            config.height = 540;
        } else if (resolution == VideoResolution.kResolutionSD) {
            config.frameRate = 20;
            config.bitRate = 600000;
            config.width = 640;
            config.height = 480;
        }

        return config;
    }
}
