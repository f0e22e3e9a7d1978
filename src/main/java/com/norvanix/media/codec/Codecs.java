/*
 * Keeps one process-wide table of the codecs this program may offer and answers lookups on it by
 * name and sample rate, payload type or media type. The private constructor, run once through
 * InstanceHolder on the first getInstance call, fills the static map from the codecs configuration
 * property after license filtering. It gives each listed codec a priority by its position and
 * calls loadH264Profiles to add one H.264 entry per profile and packetization mode. Map lookups
 * lock the map itself and, except findCodecs, return clones picked or sorted through
 * PriorityComparator.
 */
package com.norvanix.media.codec;

import com.norvanix.license.LicenseValidator;
import com.norvanix.media.codec.audio.TelephoneEventCodec;
import com.norvanix.media.codec.audio.g711.PcmaCodec;
import com.norvanix.media.codec.audio.g711.PcmuCodec;
import com.norvanix.media.codec.audio.g729ba.G729BACodecFactory;
import com.norvanix.media.codec.audio.speex2.SpeexCodecFactory;
import com.norvanix.media.codec.config.FlvCodec;
import com.norvanix.media.codec.config.H263Codec;
import com.norvanix.media.codec.config.H264Codec;
import com.norvanix.media.format.FormatParameter;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Codecs {

    public static Codecs instance;
    /**
     * findCodec and findCodecs compare names ignoring case, so the case of these constants does
     * not matter to those lookups.
     */
    public static final String G729 = "g729";
    public static final String PCMA = "pcma";
    public static final String PCMU = "pcmu";
    public static final String SPEEX = "speex";
    public static final String FLV = "FLV";
    public static final String H264 = "H264";
    public static final String H263 = "H263";
    public static final String TELEPHONE_EVENT = "telephone-event";

    /**
     * Higher numbers sort earlier under PriorityComparator.
     */
    public static final int PRIORITY_100 = 100;
    public static final int PRIORITY_95 = 95;
    public static final int PRIORITY_90 = 90;
    public static final int PRIORITY_85 = 85;
    public static final int PRIORITY_80 = 80;
    public static final int PRIORITY_75 = 75;
    public static final int PRIORITY_70 = 70;
    public static final int PRIORITY_60 = 60;
    public static final int PRIORITY_50 = 50;

    /**
     * Fallback for the profiles property; each comma-separated entry becomes two H.264 entries in
     * loadH264Profiles.
     */
    public static final String DEFAULT_PROFILES = "42001e,42801e,42000d,42000a";
    /**
     * Fallback for the codecs property; the constructor maps these names to codec objects and
     * ranks them by their position.
     */
    public static final String DEFAULT_CODECS = "alaw,ulaw,g729,speex16,telephone-event,flv,h264,h263";
    /**
     * Shared by all callers and guarded by synchronizing on the map in every lookup and in
     * register and unregister; the constructor and loadH264Profiles write to it without that lock.
     * Keys are the lower-cased codec name, plus an underscore and an index for entries from the
     * configuration list and for H.264 entries.
     */
    private static Map<String, Codec> codecs = new HashMap<String, Codec>();


    /**
     * Collects every stored codec whose name matches ignoring case and whose sample rate equals
     * samplesPerSecond exactly, highest priority first; no match gives an empty list. The stored
     * objects themselves are returned, not clones, so changing them changes the shared table.
     */
    public List<Codec> findCodecs(String codecName, int samplesPerSecond) {
        List<Codec> codecs = new ArrayList<Codec>();
        synchronized (Codecs.codecs) {
            for (Codec codec : Codecs.codecs.values()) {
                if (codecName.equalsIgnoreCase(codec.getName())) {
                    if (samplesPerSecond == codec.getSampleRate()) {
                        codecs.add(codec);
                    }
                }
            }
        }
        // Sorting runs after the lock is released because it only touches the local list.
        Collections.sort(codecs, new PriorityComparator());
        return codecs;
    }

    /**
     * The holder class is initialized on the first call, so the constructor and its config reads
     * run exactly once, at that moment, under the JVM's class-initialization locking.
     */
    public static Codecs getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private Codecs() {
        Codec pcma = new PcmaCodec();
        Codec pcmu = new PcmuCodec();
        Codec speex = SpeexCodecFactory.create();
        Codec g729 = G729BACodecFactory.create();
        Codec teleEventCodec = new TelephoneEventCodec();
        Codec h263 = new H263Codec();
        Codec flv = new FlvCodec();
        String codecsStr = Config.getInstance().getProperty("codecs");
        if (codecsStr == null) codecsStr = DEFAULT_CODECS;
        // If the license filter hands back null or an empty string, the else branch below loads
        // the fixed default set instead of nothing.
        codecsStr = LicenseValidator.getInstance().filterCodecs(codecsStr);

        // Each listed name lowers the priority by 10 before it is used, so the first name gets
        // 990; with DEFAULT_CODECS alaw gets 990, ulaw 980, g729 970 and h263, the eighth name,
        // 920.
        int priority = 1000;
        Logger.logger.info(4,"CODECS ---" + codecsStr);
        if (codecsStr != null && codecsStr.length() != 0) {
            Logger.logger.info(4,"Loading codecs from config...");
            String cds[] = codecsStr.split(",");
            int k = 0;
            for (String name : cds) {
                // k and priority advance for every entry, including unknown names, h264 and video
                // names skipped while video is off, so such entries leave gaps in both.
                k++;
                priority -= 10;
                Codec c = null;
                // Names are compared trimmed and lower-cased, so " ALAW " selects pcma; unknown
                // names leave c null and are skipped.
                if ("alaw".equals(name.trim().toLowerCase())) {
                    c = pcma;
                } else if ("ulaw".equals(name.trim().toLowerCase())) {
                    c = pcmu;
                } else if ("speex16".equals(name.trim().toLowerCase())) {
                    c = speex;
                } else if ("g729".equals(name.trim().toLowerCase())) {
                    c = g729;
                } else if ("telephone-event".equals(name.trim().toLowerCase())) {
                    c = teleEventCodec;
                } else if (Config.VIDEO_ENABLED) {
                    if ("h263".equals(name.trim().toLowerCase())) {
                        c = h263;
                    } else if ("h264".equals(name.trim().toLowerCase())) {
                        // h264 leaves c null: loadH264Profiles stores its own entries with
                        // priorities from 10000 down, so they rank above every entry of this list.
                        loadH264Profiles();
                    } else if ("flv".equals(name.trim().toLowerCase())) {
                        c = flv;
                    }
                }
                if (c != null) {
                    c.setPriority(priority);
                    // The 1-based position suffix keeps keys distinct, e.g. alaw listed first
                    // gives key <lower-cased name>_1; a name listed twice stores the same object
                    // under two keys, keeping the priority set last.
                    codecs.put(c.getName().toLowerCase() + "_" + k, c);
                    Logger.logger.info(4,"Codecs load codec: " + name + " priority: " + priority);
                }
            }
        } else {
            // Default branch: keys carry no suffix and setPriority is never called, so each codec
            // keeps the priority it was built with.
            Logger.logger.info(4,"Codecs loading default codecs...");
            codecs.put(pcma.getName().toLowerCase(), pcma);
            codecs.put(pcmu.getName().toLowerCase(), pcmu);
            codecs.put(speex.getName().toLowerCase(), speex);
            codecs.put(g729.getName().toLowerCase(), g729);
            codecs.put(teleEventCodec.getName().toLowerCase(), teleEventCodec);
            if (Config.VIDEO_ENABLED) {
                loadH264Profiles();
                codecs.put(h263.getName().toLowerCase(), h263);
                codecs.put(flv.getName().toLowerCase(), flv);
            }
        }
        Logger.logger.info(4,"Loaded codecs: " + codecs.values());
    }

    /**
     * Reads the profiles property, DEFAULT_PROFILES if absent, and adds H.264 entries with payload
     * types from 110 up and priorities from 10000 down in steps of 10.
     */
    void loadH264Profiles() {
        String profilesStr = Config.getInstance().getProperty("profiles");
        if (profilesStr == null) {
            profilesStr = DEFAULT_PROFILES;
        }
        List<Codec> customH264Codecs = new ArrayList<Codec>();
        int h264Priority = 10000;
        // Only the exact single profile 42000a, in any case, takes this path: one entry with pt
        // 110, priority 10000 and an empty format list.
        if (profilesStr.equalsIgnoreCase("42000a")) {
            Logger.logger.info("Using default profile " + "42000a");
            H264Codec config = new H264Codec();
            config.setPt(120 - 10);
            config.setPriority(h264Priority);
            config.setFormats(new ArrayList<FormatParameter>());
            customH264Codecs.add(config);
        } else {
            Logger.logger.info("Using profiles set: " + profilesStr);
            // Each profile gives two entries, mode 0 then mode 1; the four default profiles yield
            // pts 110 to 117 and priorities 10000 to 9930. Entries are not trimmed, so a space
            // after a comma stays in the profile-level-id value.
            String h264profiles[] = profilesStr.split(",");
            int k = 0;
            for (int i = 0; i < h264profiles.length; i++) {
                customH264Codecs.add(createH264Config(120 - 10 + k, h264profiles[i], 0, h264Priority - k * 10));
                customH264Codecs.add(createH264Config(120 - 10 + k + 1, h264profiles[i], 1, h264Priority - (k + 1) * 10));
                k = k + 2;
            }
        }
        Logger.logger.info("Load h.264 codecs into map: " + customH264Codecs);
        for (int i = 0; i < customH264Codecs.size(); i++) {
            Codec codec = customH264Codecs.get(i);
            // Keys end in the entry's 0-based index within this list.
            codecs.put(codec.getName().toLowerCase() + "_" + i, codec);
        }
    }

    /**
     * Builds one H.264 entry whose format list holds packetization-mode and profile-level-id, the
     * two names FormatParameter.getPacketizationMode and getProfileLevelId read back.
     */
    H264Codec createH264Config(int pt, String profile, int mode, int priority) {
        H264Codec codec = new H264Codec();
        codec.setPt(pt);
        codec.setPriority(priority);
        List<FormatParameter> formatParameters = new ArrayList<FormatParameter>();
        formatParameters.add(new FormatParameter("packetization-mode", mode + ""));
        formatParameters.add(new FormatParameter("profile-level-id", profile));
        codec.setFormats(formatParameters);
        return codec;
    }

    /**
     * Stores under the bare lower-cased name, replacing any codec already there; entries from the
     * configuration list use suffixed keys, so they are neither replaced here nor removed by
     * unregisterCodec.
     */
    public void registerCodec(Codec codec) {
        synchronized (codecs) {
            codecs.put(codec.getName().toLowerCase(), codec);
        }
    }

    public void unregisterCodec(Codec codec) {
        synchronized (codecs) {
            codecs.remove(codec.getName().toLowerCase());
        }
    }


    /**
     * Returns a clone of the first codec with this payload type in HashMap iteration order, which
     * is unspecified, so when payload types repeat the result is not fixed; null when none match.
     */
    public Codec findCodecByPt(int pt) {
        synchronized (codecs) {
            for (Codec item : codecs.values()) {
                if (pt == item.getPt()) {
                    return item.clone();
                }
            }
            return null;
        }
    }

    /**
     * Same match as findCodecs, but returns a clone of one match in unspecified map order rather
     * than the highest-priority one; null if none match.
     */
    public Codec findCodec(String codecName, int samplesPerSecond) {
        synchronized (codecs) {
            for (Codec item : codecs.values()) {
                if (codecName.equalsIgnoreCase(item.getName())) {
                    if (samplesPerSecond == item.getSampleRate()) {
                        return item.clone();
                    }
                }
            }
            return null;
        }
    }

    /**
     * @param sampleRate sample rate
     * @param pt         pt номер кодека
     */
    @Deprecated
    public Codec findCodecByPtAndRate(int pt, int sampleRate) {
        synchronized (codecs) {
            for (Codec item : codecs.values()) {
                if (pt == item.getPt() && sampleRate == item.getSampleRate()) {
                    return item.clone();
                }
            }
            return null;
        }
    }

    public List<Codec> getAudioCodecs() {
        return getCodecsByType(MediaType.AUDIO);
    }

    public List<Codec> getVideoCodecs() {
        return getCodecsByType(MediaType.VIDEO);
    }

    /**
     * Filters by media type under the lock, sorts by descending priority and returns a clone of
     * each in that order.
     */
    private List<Codec> getCodecsByType(MediaType mediaType) {
        List<Codec> sourceCodecs = new ArrayList<Codec>();
        synchronized (codecs) {
            for (Codec codec : codecs.values()) {
                if (mediaType.equals(codec.getType())) {
                    sourceCodecs.add(codec);
                }
            }
        }
        Collections.sort(sourceCodecs, new PriorityComparator());
        List<Codec> out = new ArrayList<Codec>();
        for (Codec c : sourceCodecs) {
            out.add(c.clone());
        }
        return out;
    }

    /**
     * Поиск приоритетного кодека. Если мы не инициатор, список сортируется по приоритету.
     *
     * @param codecsCopy codecs
     * @return копия первого кодека списка, либо {@link NullCodec} для пустого списка
     */
    public Codec getPriorityCodec(List<Codec> codecsCopy, Boolean isInitiator) {
        if (codecsCopy.size() == 0) {
            return new NullCodec();
        } else {
            logCodecs("Codecs.getPriorityCodec", codecsCopy);
            Logger.logger.info(4,"Codecs.getPriorityCodec: I'm initiator - " + isInitiator);
            // Only a non-initiator re-sorts, and it sorts the caller's list in place; an initiator
            // takes the list's first element as given. The log line above shows the order before
            // sorting.
            if (!isInitiator) {
                Collections.sort(codecsCopy, new PriorityComparator());
            }
            return codecsCopy.get(0).clone();
        }

    }

    /**
     * Returns the first TelephoneEventCodec in the given list itself, uncloned, or null when the
     * list is empty or holds none.
     */
    public TelephoneEventCodec getTelephoneEventCodec(List<Codec> codecsCopy) {
        logCodecs("Codecs.getTelephoneEventCodec", codecsCopy);
        if (codecsCopy.size() == 0) {
            return null;
        }
        for (Codec codec : codecsCopy) {
            if (codec instanceof TelephoneEventCodec) {
                return (TelephoneEventCodec) codec;
            }
        }
        return null;
    }


    /**
     * Builds one log entry with a line per codec giving name, pt, sample rate and priority, in the
     * collection's iteration order.
     */
    void logCodecs(String prefix, Collection<Codec> codecsCopy) {
        StringBuffer sb = new StringBuffer();
        Iterator<Codec> it = codecsCopy.iterator();
        sb.append(prefix + ":\n");
        while (it.hasNext()) {
            Codec codec = it.next();
            sb.append("name=" + codec.getName() + "; ");
            sb.append("pt=" + codec.getPt() + "; ");
            sb.append("sampleRate=" + codec.getSampleRate() + "; ");
            sb.append("priority=" + codec.getPriority());
            sb.append("\n");
        }
        sb.append("\n");
        Logger.logger.info(4,sb.toString());
    }

    /**
     * INSTANCE is created when this class is first touched, which getInstance does.
     */
    private static class InstanceHolder {
        static Codecs INSTANCE = new Codecs();
    }
}
