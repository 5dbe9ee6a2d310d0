/*
 * Decides whether a call is sampled. The rate comes from TalcConfigure, looked up under the URL,
 * then the app name, then "talc_sample_rate", and the key that matched also names the counter. The
 * rate becomes parts of 10000 and then a step, and a per-key counter samples one call in every
 * step; samplingMap only remembers each key's last rate so that a change is logged.
 */
package com.huawei.talc.sample;

import com.huawei.talc.config.TalcConfigure;
import com.huawei.talc.save.filesave.TalcLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

public class SampleRateImpl {
    private static final Logger LOGGER = TalcLoggerFactory.getLogger("com.huawei.cbblog");

    private Map<String, AtomicInteger> automicMap = new ConcurrentHashMap<>();

    private Map<String, Integer> samplingMap = new ConcurrentHashMap<>();

    private boolean isSampling(final String name, final int step) {
        AtomicInteger count = automicMap.get(name);
        if (count == null) {
            count = new AtomicInteger(0);
        }
        // When the counter has just wrapped past Integer.MAX_VALUE it restarts at 0, and that call
        // is sampled because 0 % step is 0.
        if (count.getAndIncrement() == Integer.MAX_VALUE) {
            count.set(0);
        }
        this.automicMap.put(name, count);
        // The counter is read after the increment, so with step 4 the 4th, 8th and 12th calls
        // return true.
        return count.intValue() % step == 0;
    }

    public boolean isSample(final String appName, final String url) {
        String sampling = TalcConfigure.getInstance().getProprty(url, "");
        String key = url;
        if (sampling.isEmpty()) {
            sampling = TalcConfigure.getInstance().getProprty(appName, "");
            key = appName;
        }
        if (sampling.isEmpty()) {
            sampling= TalcConfigure.getInstance().getProprty("talc_sample_rate", "");
            key = "talc_sample_rate";
        }

        if (sampling.isEmpty()) {
            return false;
        }

        // A rate of 0.25 gives 2500. Negative values, values above 1.0 and values below 0.0001 end
        // as 0, so nothing is sampled.
        int newSampleRate = (int)(Double.valueOf(sampling) * 10000);
        newSampleRate = (newSampleRate >= 0 && newSampleRate <= 10000) ? newSampleRate : 0;
        if (newSampleRate == 0) {
            return false;
        }

        Integer lastSampleRate = samplingMap.get(key);
        if ((lastSampleRate == null) || (newSampleRate != lastSampleRate.intValue())) {
            samplingMap.put(key, newSampleRate);
            LOGGER.warn("sample rate key : " + key + " change to: " + newSampleRate);
        }
        // Integer division: 0.25 gives step 4, but 0.3 gives 10000 / 3000 = 3, so one call in
        // three is sampled.
        int step = 10000 / newSampleRate;

        return isSampling(key, step);
    }
}
