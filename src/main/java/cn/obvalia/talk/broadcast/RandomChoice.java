/*
 * Picks a reward value at random from the live-reward list in the given config. When that list is
 * null or empty it falls back to 0 or 1 instead. The generator is seeded from the clock.
 */
package cn.obvalia.talk.broadcast;

import java.util.ArrayList;
import java.util.Random;

import cn.obvalia.talk.device.OnlineConfig;

public class RandomChoice {
    public RandomChoice(OnlineConfig cfg) {
        source = cfg;
        options = source.getLiveReward();
        random = new Random(System.currentTimeMillis());
    }

    public int next() {
        if (options != null && options.size() != 0) {
            return options.get(random.nextInt(options.size()));
        } else {
            return Math.abs(random.nextInt()) % 2;
        }
    }

    private Random random = new Random(System.currentTimeMillis());

    private ArrayList<Integer>  options;
    private OnlineConfig        source;
}
