/*
 * Synthesizes looping generative stereo music for the space-themed modes, driven by a per-mode
 * byte table of three-value frames, live orbit data, motion input and street audio. Calls to
 * render produce interleaved 16-bit samples; each sample smooths the control inputs toward their
 * targets, advances a row clock at four rows per beat, and runs step() whenever a row boundary is
 * crossed. step picks a frame of features and hands control to one mode routine, which retriggers
 * the six shared Voice instances. render then mixes the voices with a percussion click, noise
 * dust, cross-fed delay lines, optional quantization and the Voyager recording layer.
 */
package ru.melredor.orbita;

import java.util.Random;

final class SpaceTracker {
    /**
     * Output sample rate, shared by voice pitch, envelope timing and the resampling of the 16 kHz
     * street and plasma recordings.
     */
    static final int RATE = 44_100;
    private static final int ROWS_PER_BAR = 16;
    /**
     * Semitone offsets of the seven scale degrees that note() maps degrees onto.
     */
    private static final int[] MINOR = {0, 2, 3, 5, 7, 8, 10};
    /**
     * Scale-degree offsets for the bar roots chosen in planets and city.
     */
    private static final int[] ROOTS = {0, 5, 2, 6};

    /**
     * Entries built with the four-argument constructor point at an Earth mode and get an empty
     * asset, key 0 and arrangement 0; the SpaceTracker constructor rejects them.
     */
    enum Mode {
        VOYAGER("Вояджер", "Voyager 1 · плазменные волны", "voyager", 45, 68, 0),
        STARS("Звёзды", "Kepler · колебания яркости KIC 12268220", "stars", 50, 63, 1),
        SOLAR("Солнечная система", "Voyager · Юпитер / Cassini · Сатурн", "solar", 43, 74, 2),
        CITY("Москва", "Городской трекер · по мотивам Sonic City", "", 48, 72, 3),
        ORBITS("Орбиты", "Луна · солнечный ветер · вспышки", "", 41, 48, 4),
        TEA("Чайная", "Тихий эмбиент · время суток", EarthTracker.Mode.TEA, 54),
        WORKSHOP("Мастерская", "Механический ритм · смещающиеся акценты", EarthTracker.Mode.WORKSHOP, 104),
        WEATHER("Погода", "Погодный эмбиент · Затонувшая чайная", EarthTracker.Mode.WEATHER, 62),
        URBAN("Город", "Чиптюн · местное время и часы пик", EarthTracker.Mode.CITY, 70);

        final String title, source, asset;
        final int key, restTempo, arrangement;
        final EarthTracker.Mode earth;
        Mode(String title, String source, String asset, int key, int bpm, int pattern) {
            this(title, source, asset, key, bpm, pattern, null);
        }
        Mode(String title, String source, EarthTracker.Mode earth, int bpm) {
            this(title, source, "", 0, bpm, 0, earth);
        }
        Mode(String title, String source, String asset, int key, int bpm, int pattern, EarthTracker.Mode earth) {
            this.title = title;
            this.source = source;
            this.asset = asset;
            this.key = key;
            restTempo = bpm;
            arrangement = pattern;
            this.earth = earth;
        }
        /**
         * True for the Earth-backed entries and for CITY.
         */
        boolean phoneOnly() {
            return earth != null || this == CITY;
        }
        /**
         * False for the Earth-backed entries and for ORBITS, which follows orbit data instead of
         * motion.
         */
        boolean usesMotion() {
            return earth == null && this != ORBITS;
        }
    }
    record Motion(float cadence, float movement, float tilt) {
        static final Motion STILL = new Motion(0, 0, 0);
    }
    /**
     * Sound holds mono PCM that cityTexture reads at 16 kHz; QUIET and the two-argument
     * constructor share one empty array, so nothing is heard past the level and brightness.
     */
    record Street(float level, float brightness, short[] sound) {
        static final Street QUIET = new Street(0, 0, new short[0]);
        Street(float level, float brightness) {
            this(level, brightness, QUIET.sound);
        }
    }

    private final Mode mode;
    private final byte[] source;
    private final PlasmaLayer plasma;
    private final Random variation;
    private final int stride, cityShift;
    /**
     * The two delay lines differ in length, roughly 0.43 s and 0.55 s at 44.1 kHz, and each is fed
     * from the other's output, so echoes alternate between channels.
     */
    private final float[] delayLeft = new float[18947];
    private final float[] delayRight = new float[24311];
    /**
     * Scale-degree intervals used for lead notes, each kept in the range -2..6 by updateMotif.
     */
    private final int[] motif = new int[6];
    private int frameIndex, motifOrigin, leftIndex, rightIndex, windRows;
    private long row, phrase, playedFlare;
    private float dust, percussion, drumPhase, leftFilter, rightFilter, noiseBed;
    private float energy, brightness, streetLevel, streetBrightness;
    private double streetFrame;
    private Street streetPacket = Street.QUIET;
    private float citySample, cityAir, cityGate;
    private int noiseState = 0x52B6D1;
    private float movement, pan, effect, bpm, orbitPan, orbitBend = 1;
    private OrbitSnapshot.Signal orbit = OrbitSnapshot.Signal.EMPTY;
    private final Voice bass = new Voice(), lowPad = new Voice(), highPad = new Voice();
    private final Voice lead = new Voice(), response = new Voice(), spark = new Voice();
    private int root;
    /**
     * Starting at 1 makes the first rendered sample run step() for row 0 at once.
     */
    private double rowPhase = 1;

    /**
     * Byte-table modes need at least 24 bytes in whole three-byte frames; VOYAGER also needs a
     * recording of at least 16000 samples. The same data and seed always yield the same variation
     * sequence, motif start and city shift.
     */
    SpaceTracker(Mode mode, byte[] source, long seed, short[] voyagerAudio) {
        if (mode.earth != null) throw new IllegalArgumentException("Mode requires the Earth tracker");
        if (!mode.asset.isEmpty() && (source.length < 24 || source.length % 3 != 0)) {
            throw new IllegalArgumentException("Invalid plasma feature data");
        }
        this.mode = mode;
        this.source = source;
        plasma = mode == Mode.VOYAGER ? new PlasmaLayer(voyagerAudio) : null;
        // Byte-wise xor-then-multiply hash of the feature data, mixed with the seed for the
        // variation generator and reused to pick the first motif origin.
        long fingerprint = 0xCBF29CE484222325L;
        for (byte value : source) fingerprint = (fingerprint ^ (value & 255)) * 0x100000001B3L;
        variation = new Random(fingerprint ^ seed);
        stride = mode.arrangement + 1;
        // floorMod keeps the shift in 0..11 even for a negative seed.
        cityShift = (int) Math.floorMod(seed, 12);
        motifOrigin = (int) Math.floorMod(fingerprint, frameCount());
        bpm = mode.restTempo;
        updateMotif();
    }

    private int frameCount() {
        return Math.max(1, source.length / 3);
    }

    /**
     * Returns a value for channel 0, 1 or 2 of a frame. ORBITS reads the live signal (density on
     * channel 1, x-ray on the others), CITY builds values from smoothed street level and
     * brightness, and the rest scale a table byte to 0..1.
     */
    private float feature(int frame, int channel) {
        if (mode == Mode.ORBITS) return channel == 1 ? orbit.density() : orbit.xray();
        if (mode == Mode.CITY) {
            return switch (channel) {
                case 0 -> 0.12f + streetBrightness * 0.28f + Math.floorMod(frame + cityShift + (int) (phrase % 4), 4) * 0.15f;
                case 1 -> 0.36f + streetLevel * 0.52f;
                default -> 0.35f + streetBrightness * 0.64f;
            };
        }
        // Frames wrap, so with 10 frames frame 23 reads bytes 9 to 11, and negative frames wrap
        // too.
        return (source[Math.floorMod(frame, frameCount()) * 3 + channel] & 255) / 255f;
    }

    /**
     * The origin is channel 0 at motifOrigin scaled to 0..5. Each later interval samples channel 0
     * arrangement+2 frames further on, scaled to 0..7, minus the origin, plus i/2 from the third
     * entry on. For example, origin 3, a raw value of 6 and i=4 give 6-3+2=5.
     */
    private void updateMotif() {
        int origin = Math.round(feature(motifOrigin, 0) * 5);
        for (int i = 0; i < motif.length; i++) {
            int interval = Math.round(feature(motifOrigin + i * (mode.arrangement + 2), 0) * 7) - origin;
            motif[i] = Math.max(-2, Math.min(6, interval + (i == 0 ? 0 : i / 2)));
        }
    }

    /**
     * Degrees past 6 climb an octave: degree 9 gives base+12+3, and degree -2 gives base-12+8,
     * that is base-4.
     */
    private int note(int base, int degree) {
        return base + Math.floorDiv(degree, 7) * 12 + MINOR[Math.floorMod(degree, 7)];
    }

    /**
     * Columns run 0..15 and bars 0..7, so a phrase is 128 rows; the mode routine sees the energy
     * and brightness of the current frame.
     */
    private void step() {
        int column = (int) (row % ROWS_PER_BAR);
        int bar = (int) ((row / ROWS_PER_BAR) % 8);
        // Each new phrase after the first moves the motif origin forward 5 to 19 frames and
        // rebuilds the motif from there.
        if (column == 0 && bar == 0 && row != 0) {
            phrase++;
            motifOrigin = Math.floorMod(motifOrigin + 5 + variation.nextInt(15), frameCount());
            updateMotif();
        }
        int frame = motifOrigin + frameIndex;
        energy = feature(frame, 1);
        brightness = feature(frame, 2);
        switch (mode) {
            case VOYAGER -> telemetry(frame);
            case STARS -> starfield(frame);
            case SOLAR -> planets(column, bar);
            case CITY -> city(column, bar);
            case ORBITS -> orbits();
            default -> {
            }
        }
        // The frame cursor advances arrangement+1 frames per row, so the modes walk the table at
        // different speeds.
        frameIndex = (frameIndex + stride) % frameCount();
        row++;
    }

    /**
     * Independent row periods (53, 37, 31, 43) make the drone, pad, detection and reply events
     * drift against each other rather than repeat every bar.
     */
    private void telemetry(int frame) {
        if (row % 53 == 0) {
            bass.trigger(mode.key - 17, 0.31f, 2.3f, 19);
            lowPad.trigger(mode.key - 5, 0.093f, 3.4f, 22);
        }
        if (row % 37 == 9) highPad.trigger(mode.key + 2, 0.059f, 2.7f, 16);
        int detection = (int) (row % 31);
        // The third detection blip at position 8 only sounds while smoothed movement exceeds 0.17;
        // the lead pitch adds 0 to 11 semitones from channel 0.
        if (detection == 4 || detection == 5 || (detection == 8 && movement > 0.17f)) {
            int note = Math.round(feature(frame, 0) * 11);
            lead.trigger(mode.key + 28 + note, detection == 5 ? 0.087f : 0.15f, 0.008f, 0.18f);
            lead.slide(detection == 5 ? -4 : 3);
            if (detection == 4) dust = 0.24f;
        }
        if (row % 43 == 18) {
            response.trigger(mode.key + 19 + Math.round(brightness * 7), 0.094f, 0.04f, 0.51f);
            response.slide(-5);
        }
    }

    /**
     * The reply only sounds when energy exceeds 0.18, using scale degrees 0..4 from channel 0.
     */
    private void starfield(int frame) {
        if (row % 79 == 0) bass.trigger(mode.key - 14, 0.17f, 4.5f, 27);
        if (row % 61 == 0) lowPad.trigger(mode.key - 2, 0.21f, 3.9f, 24);
        if (row % 47 == 12) highPad.trigger(mode.key + 5, 0.14f, 3.5f, 19);
        if (row % 23 == 3 && energy > 0.18f) {
            int degree = Math.round(feature(frame, 0) * 4);
            response.trigger(note(mode.key + 19, degree), 0.1f + energy * 0.035f, 0.35f, 2.8f);
        }
        if (row % 37 == 14) spark.trigger(mode.key + 31, 0.052f, 0.13f, 2.9f);
    }

    /**
     * Follows a 16-row bar grid, with roots changing every two bars.
     */
    private void planets(int column, int bar) {
        if (column == 0) {
            // Bar 3 in phrase 5 gives (1+1)%4=2, so the root offset is ROOTS[2]=2.
            root = ROOTS[(bar / 2 + (int) (phrase % 4)) % ROOTS.length];
            lowPad.trigger(note(mode.key, root + 7), 0.084f, 0.17f, 2.4f);
        }
        if (column == 0 || column == 6 || column == 8 || column == 13) {
            // Column 13 adds seven degrees, one octave above the root; column 6 gives a softer
            // drum hit.
            bass.trigger(note(mode.key - 8, root + (column == 13 ? 7 : 0)), 0.28f, 0.006f, 0.49f);
            percussion = column == 6 ? 0.24f : 0.52f;
        }
        if (column == 4 || column == 12) dust = 0.63f;
        else if (column % 2 == 1 && (movement > 0.17f || brightness > 0.50f)) dust = 0.17f;
        if (column == 2 || column == 7 || column == 10 || column == 14) {
            // The motif slot depends on column and bar: column 10 in bar 5 reads motif[(3+2)%6].
            // arpeggio must follow trigger, which resets it.
            int degree = motif[(column / 3 + bar / 2) % motif.length];
            lead.trigger(note(mode.key + 11, root + degree), 0.16f + energy * 0.075f, 0.005f, 0.35f);
            lead.arpeggio((bar & 1) == 0 ? 3 : 5, 7);
        }
        if (column == 15 && (bar & 1) == 1) {
            response.trigger(note(mode.key + 12, root + 4), 0.10f, 0.010f, 0.35f);
            response.slide(-7);
        }
    }

    /**
     * Rebuilds the motif at every bar start so it follows the street-derived features.
     */
    private void city(int column, int bar) {
        // life combines motion and street loudness: movement 0.2 with level 0.5 gives
        // 0.33+0.225=0.555.
        float life = Math.min(1, movement * 1.65f + streetLevel * 0.45f);
        int cadence = 0;
        if (column == 0) {
            updateMotif();
            root = ROOTS[(bar / 2 + cityShift / 3 + (int) (phrase % 4) + (streetLevel > 0.4f ? 1 : 0)) % ROOTS.length];
            lowPad.trigger(note(mode.key - 5, root), 0.16f - life * 0.05f, 0.7f, 5.2f);
        }
        // Extra bass hits unlock as life rises: column 8 above 0.17, columns 5 and 11 above 0.38,
        // with column 5 an octave up.
        if (column == 0 || (column == 8 && life > 0.17f) || ((column == 5 || column == 11) && life > 0.38f)) {
            bass.trigger(note(mode.key - 13, root + (column == 5 ? 7 : cadence)),
                    0.16f + life * 0.16f, 0.009f, 0.48f);
            percussion = (0.45f + streetLevel * 0.28f) * life;
        }
        if ((column == 4 || column == 12) && life > 0.12f) dust = 0.24f * streetBrightness + 0.5f * life;
        if ((column == 3 && (life > 0.17f || (bar & 1) == 0))
                || (column == 10 && streetBrightness > 0.45f)
                || (column == 14 && life > 0.42f)) {
            lead.trigger(note(mode.key + 6, root + motif[column % motif.length]), 0.13f, 0.009f, 0.28f);
            if (column == 14) lead.slide(-3);
        }
        if (column == 9 && streetLevel > 0.30f) {
            spark.trigger(mode.key + 17 + Math.round(streetBrightness * 5), 0.095f, 0.004f, 0.14f);
        }
    }

    /**
     * The signal is read only when the mode is ORBITS.
     */
    void setOrbit(OrbitSnapshot.Signal signal) {
        orbit = signal;
    }

    private void orbits() {
        if (row % 28 == 0) lowPad.trigger(mode.key - 8, 0.19f, 2.4f, 24);
        if (row % 41 == 7) highPad.trigger(mode.key + 4, 0.11f, 2.1f, 17);
        // The wind gust interval shrinks with speed: speed 1 gives 7 rows, speed 0.5 gives
        // 7+10=17, speed 0 gives 26.
        if (--windRows <= 0) {
            windRows = 7 + Math.round((1 - orbit.speed()) * 19);
            bass.trigger(mode.key - 17, 0.10f + orbit.density() * 0.11f, 0.14f, 2.0f);
            dust = 0.08f + orbit.density() * 0.36f;
        }
        if (row % 19 == 6) {
            response.trigger(mode.key + 12 + Math.round(orbit.xray() * 7),
                    0.035f + orbit.xray() * 0.085f, 0.19f, 2.9f);
        }
        // Each rise of the flare counter plays one spark; an unchanged counter plays nothing.
        if (orbit.flare() > playedFlare) {
            playedFlare = orbit.flare();
            spark.trigger(mode.key + 27, 0.12f + orbit.flareLevel() * 0.12f, 0.014f, 1.4f);
            spark.slide(7);
        }
    }

    /**
     * Writes frames stereo pairs, left then right, so output needs at least 2*frames entries.
     * Per-sample state carries across calls.
     */
    void render(short[] output, int frames, Motion motion, Street street, boolean cosmicNoise, boolean plasmaLayer) {
        boolean live = mode == Mode.ORBITS;
        boolean city = mode == Mode.CITY;
        // Motion cadence sets the tempo except in ORBITS, clamped to 56..106: cadence 120 gives
        // 74.4.
        float targetBpm = !live && motion.cadence() > 0
                ? Math.max(56, Math.min(106, motion.cadence() * 0.62f)) : mode.restTempo;
        float targetEffect = cosmicNoise ? 1 : 0;
        // A new Street object, compared by reference, restarts its recording from the beginning.
        if (city && streetPacket != street) {
            streetPacket = street;
            streetFrame = 0;
        }
        for (int frame = 0; frame < frames; frame++) {
            // One-pole smoothing; the tempo coefficient 0.000022 gives a time constant of about
            // 45,000 samples, roughly a second.
            streetLevel += (street.level() - streetLevel) * 0.00004f;
            streetBrightness += (street.brightness() - streetBrightness) * 0.00004f;
            bpm += (targetBpm - bpm) * 0.000022f;
            movement += (Math.max(motion.movement(), motion.cadence() > 0 ? 0.27f : 0) - movement) * 0.00018f;
            pan += (motion.tilt() - pan) * 0.00021f;
            effect += (targetEffect - effect) * 0.0003f;
            // A row is handled before the phase advances; at 68 bpm a row spans 661500/68, about
            // 9,728 samples.
            if (rowPhase >= 1) {
                rowPhase--;
                step();
            }
            // Four rows per beat.
            rowPhase += bpm / 661500.0;
            float filteredNoise = noise();
            float motionTime = effect * (noiseBed * 0.019f + pan * 0.003f) + 1;
            float bassWave = bass.wave(0, 0.5f, 1);
            if (live) {
                orbitPan += (orbit.pan() - orbitPan) * 0.000035f;
                float targetBend = orbit.distance() * 0.036f + 0.981f + orbit.elevation() * 0.11f;
                orbitBend += (targetBend - orbitBend) * 0.000035f;
            }
            // Outside ORBITS the bend stays 1; the high pad is detuned slightly sharp to beat
            // against the low one.
            float pads = lowPad.wave(0, 0.5f, orbitBend) + highPad.wave(0, 0.5f, orbitBend * 1.0015f);
            float leadWave = lead.wave(1, brightness * 0.13f + 0.26f + pan * 0.09f, motionTime);
            float answer = response.wave(0, 0.5f, motionTime) + spark.wave(1, 0.25f, 1);
            // drumPhase wraps in 0..1 and shapes a triangle click; percussion decays by about half
            // every 1,240 samples, dust every 580.
            drumPhase += percussion * 0.0022f + 0.0014f;
            drumPhase -= (int) drumPhase;
            percussion *= 0.99944f;
            dust *= 0.9988f;
            float lowWarble = bassWave + ((1 - Math.abs(drumPhase - 0.5f) * 4) * percussion * 0.19f
                    + dust * filteredNoise * 0.13f);
            float left = lowWarble + (0.96f - orbitPan * 0.37f) * pads
                    + (0.91f - pan * 0.25f) * leadWave
                    + 0.48f * answer;
            float right = lowWarble + (orbitPan * 0.37f + 1.04f) * pads
                    + (pan * 0.25f + 0.91f) * leadWave
                    + 0.86f * answer;
            if (city) {
                float tape = cityTexture(street);
                left += (0.80f - pan * 0.22f) * tape;
                right += (pan * 0.22f + 0.80f) * tape;
                leadWave += tape * 0.70f;
            }
            // Each line is read before being overwritten, and its new input takes the other line's
            // output, which creates the cross-feed.
            float leftDelay = delayLeft[leftIndex];
            float rightDelay = delayRight[rightIndex];
            delayLeft[leftIndex] = 0.52f * leadWave + pads * 0.11f
                    + (mode == Mode.VOYAGER ? 0.58f : 0.40f) * rightDelay;
            delayRight[rightIndex] = answer * 0.57f + leadWave * 0.31f
                    + (mode == Mode.VOYAGER ? 0.62f : 0.42f) * leftDelay;
            if (++leftIndex == delayLeft.length) leftIndex = 0;
            if (++rightIndex == delayRight.length) rightIndex = 0;
            noiseBed += (filteredNoise - noiseBed) * 0.028f;
            float feedback = effect * (noiseBed * (energy * 0.073f + 0.055f)
                    + filteredNoise * 0.008f * brightness);
            left += 0.72f * leftDelay + feedback;
            right += 0.72f * rightDelay - 0.57f * feedback;
            int steps = 45;
            // With the effect on, 70 percent of the way toward the nearest multiple of 1/45 gives
            // a stepped, crushed sound; with the effect at 0 the signal is unchanged.
            float cleanLeft = left + effect * (Math.round(left * steps) / (float) steps - left) * 0.7f;
            float cleanRight = right + effect * (Math.round(right * steps) / (float) steps - right) * 0.7f;
            leftFilter += (cleanLeft - leftFilter) * 0.28f;
            rightFilter += (cleanRight - rightFilter) * 0.28f;
            // The plasma layer is added after the output lowpass and is slightly quieter on the
            // left.
            float wave = plasma == null ? 0 : plasma.next(plasmaLayer);
            int sample = frame * 2;
            output[sample] = toPcm(leftFilter + 0.88f * wave);
            output[sample + 1] = toPcm(rightFilter + wave);
        }
    }

    int tempo() {
        return Math.round(bpm);
    }

    /**
     * Reads the street recording at 16 kHz by stepping 16000/44100, about 0.363 source samples per
     * output sample, with no interpolation, and returns silence past its end.
     */
    private float cityTexture(Street street) {
        int source = (int) streetFrame;
        float live = source < street.sound.length ? street.sound[source] / 32768f : 0;
        streetFrame += 16_000 / (double) RATE;
        citySample += (live - citySample) * 0.11f;
        cityAir += (citySample - cityAir) * (0.009f + streetBrightness * 0.043f + movement * 0.039f);
        boolean stepPulse = row % 4 == 1 || (movement > 0.37f && row % 2 == 1);
        float target = stepPulse ? Math.min(1f, 0.18f + movement + streetLevel) : 0;
        cityGate += (target - cityGate) * 0.0009f;
        // Subtracting the slower-smoothed copy leaves the changing part of the sound, which is
        // boosted, clamped to ±0.18 and gated by the step pulses.
        float tape = citySample - 0.91f * cityAir;
        return Math.max(-0.18f, Math.min(0.18f, tape * 1.9f)) * cityGate;
    }

    /**
     * Clamps to ±1 and scales to ±30,400, leaving headroom below the 16-bit limit.
     */
    private static short toPcm(float v) {
        return (short) Math.round(Math.max(-1, Math.min(1, v)) * 30_400);
    }

    /**
     * Xorshift with shifts 13, 17 and 5; the top 24 bits scaled by 2^-23 minus 1 give values in
     * [-1, 1).
     */
    private float noise() {
        noiseState ^= noiseState << 13;
        noiseState ^= noiseState >>> 17;
        noiseState ^= noiseState << 5;
        return (noiseState >>> 8) * 0x1p-23f - 1;
    }

    /**
     * One oscillator with an attack/decay envelope, a glide toward a slide ratio, a three-step
     * arpeggio and a one-pole lowpass.
     */
    private static final class Voice {
        private float increment, phase, volume, peak, filtered, attack, decay;
        private float slideRatio = 1, bendOffset = 1, arpSecond = 1, arpFirst = 1;
        private int arpFrame;
        private boolean rising;

        void slide(int semitones) {
            slideRatio = (float) Math.pow(2, semitones / 12.0);
        }

        void arpeggio(int second, int third) {
            arpFirst = (float) Math.pow(2, second / 12.0);
            arpSecond = (float) Math.pow(2, third / 12.0);
        }

        /**
         * The phase increment is frequency over RATE: midi 69 gives 440/44100, about 0.00998.
         * Trigger resets the slide and arpeggio, so slide and arpeggio calls must come after it.
         */
        void trigger(int midi, float velocity, float attackSeconds, float releaseSeconds) {
            increment = (float) (440.0 * Math.pow(2, (midi - 69) / 12.0) / RATE);
            bendOffset = slideRatio = 1;
            arpFirst = arpSecond = 1;
            arpFrame = 0;
            peak = velocity;
            // The attack covers about 98 percent of the rise (e^-4) within attackSeconds; the
            // decay falls to about 4 percent (e^-3.2) over releaseSeconds.
            attack = 1 - (float) Math.exp(-4 / (attackSeconds * RATE));
            decay = (float) Math.exp(-3.2 / (releaseSeconds * RATE));
            rising = true;
        }

        /**
         * Once the decayed volume drops below 0.00005 the voice returns 0 without advancing phase
         * or filter.
         */
        float wave(int shape, float pulseWidth, float pitch) {
            if (rising) {
                volume += (peak - volume) * attack;
                if (Math.abs(peak - volume) < 0.002f) rising = false;
            } else {
                volume *= decay;
                if (volume < 0.00005f) return 0;
            }
            bendOffset += (slideRatio - bendOffset) * 0.00021f;
            // The arpeggio cycles every 2,205 samples through three 735-sample steps at ratios 1,
            // arpFirst and arpSecond.
            int arpStep = arpFrame++ / 735;
            if (arpFrame == 2205) arpFrame = 0;
            float ratio = arpStep == 1 ? arpFirst : arpStep == 2 ? arpSecond : 1;
            phase += increment * pitch * bendOffset * ratio;
            if (phase >= 1) phase--;
            // Shape 0 is a triangle in -1..1; any other shape is a pulse whose high and low levels
            // 1-pw and -pw average to zero.
            float raw = shape == 0
                    ? 1 - Math.abs(phase - 0.5f) * 4
                    : (phase < pulseWidth ? 1 - pulseWidth : -pulseWidth) * 1.45f;
            filtered += (raw - filtered) * (shape == 0 ? 0.34f : 0.22f);
            return filtered * volume;
        }
    }

    /**
     * Loops the Voyager recording, resampled from 16 kHz with linear interpolation, fading each
     * pass in and out and leaving silence between passes.
     */
    private static final class PlasmaLayer {
        private static final int SOURCE_RATE = 16_000, FADE_FRAMES = RATE / 4;
        private static final int SILENCE_FRAMES = 13 * RATE;
        private final short[] samples;
        private final int clipFrames;
        /**
         * Negative frames are silent, so the first pass starts after three seconds.
         */
        private int frame = -3 * RATE;
        private float gain;

        PlasmaLayer(short[] input) {
            if (input.length < SOURCE_RATE) throw new IllegalArgumentException("Invalid Voyager plasma recording");
            samples = input;
            // Stopping at length-1 in source terms keeps index+1 inside the array: 16,000 samples
            // give 44,097 output frames.
            clipFrames = (int) ((long) (input.length - 1) * RATE / SOURCE_RATE);
        }

        /**
         * Gain glides toward 0.34 or 0 on every call, even during the silent gap, so switching the
         * layer never clicks.
         */
        float next(boolean on) {
            gain += ((on ? 0.34f : 0) - gain) * 0.0004f;
            int current = frame++;
            // After a full pass the counter jumps back thirteen seconds, giving that much silence
            // before the next pass.
            if (frame == clipFrames) frame = -SILENCE_FRAMES;
            if (current < 0) return 0;
            double position = current * (SOURCE_RATE / (double) RATE);
            int index = (int) position;
            float value = samples[index]
                    + (samples[index + 1] - samples[index]) * (float) (position - index);
            // Ramps over a quarter second (11,025 frames) at both the start and the end of the
            // clip.
            float edge = Math.min(1, Math.min(current, clipFrames - 1 - current) / (float) FADE_FRAMES);
            return value * (gain / 32_768f) * edge;
        }
    }
}
