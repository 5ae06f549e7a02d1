/*
 * Names the three quality presets that VideoConfig.fromResolution maps to capture settings.
 */
package cn.obvalia.talk.video;

public enum VideoResolution {
    kResolutionHd,
    kResolutionSD,
    kResolutionFluent,
    ;
}
