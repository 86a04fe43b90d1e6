/*
 * Synthesizes a mission soundtrack and short signal tones straight into a stereo PCM16 buffer.
 * Each render call works through the buffer one frame at a time. It eases brightness and orbit pan
 * toward the Scene, fires noteRow on a sixteenth-note clock to retrigger six Voice oscillators,
 * and mixes in filtered noise, beacon interference and any active cue. It then feeds the mix
 * through a shared echo line and soft-clips it. Call cue() before or between renders to start a
 * signal. cueSample then counts it down across later render calls.
 */
package ru.melredor.orbita;

import java.util.Random;

/**
 * Фоновый саундтрек и короткие сигналы миссии; все звуки синтезируются локально.
 */
final class MissionTracker {

    static final int RATE = 44100;

    private final Voice[] voices = new Voice[6];
    /**
     * Mono delay line of 13231 frames, about 0.3 s at 44100 Hz, fed with the summed left and right
     * channels.
     */
    private final float[] echo = new float[13231]; // ~300 мс
    private int echoIndex;
    private final Random random;
    private int row;
    private int bar;
    private double untilRow;
    private double light = 0.30;
    private double interference;
    private double noise;

    private Cue cue;
    private int cueFrame;
    private int cueFrames;
    private double cuePhase;
    private double orbitSin;

    MissionTracker(long seed) {
        random = new Random(seed);
        for (int i = 0; i < voices.length; i++) voices[i] = new Voice();
    }

    void cue(Cue value) {
        cue = value;
        cueFrame = 0;
        // ALERT runs 132300 frames (3 s) and every other cue runs 88200 frames (2 s). cueActive
        // reports true until cueSample has used them up.
        cueFrames = RATE * (value == Cue.ALERT ? 3 : 2);
    }

    boolean cueActive() {
        return cueFrames > 0;
    }

    /** @param pcm stereo interleaved PCM16 */
    void render(short[] pcm, Scene scene, boolean beaconActive) {
        boolean night = scene.hour < 6 || scene.hour >= 22;
        // For example, day with traffic 3 gives 46 bpm, and traffic above 5 is capped, so day
        // never exceeds 48.
        double bpm = (night ? 36 : 43) + Math.min(5, scene.traffic);
        double orbitTarget = Math.sin(Math.toRadians(scene.orbit));

        for (int i = 0; i < pcm.length; i += 2) {
            light += (scene.illumination - light) * 0.000015;
            orbitSin += (orbitTarget - orbitSin) * 0.000012;
            if (untilRow <= 0.0) {
                noteRow(scene, night);
                // Adding instead of assigning keeps the fractional remainder, so rows don't drift:
                // 44100*15/46 ≈ 14380.4 frames per sixteenth.
                untilRow += RATE * 15.0 / bpm; // шестнадцатые
            }
            untilRow--;

            double left = 0.0;
            double right = 0.0;
            for (int v = 0; v < voices.length; v++) {
                Voice voice = voices[v];
                double s = voice.sample(light);
                // The two drones follow the orbit, with pan up to ±0.48 giving gains 0.74∓0.11.
                // The other voices keep the pan of their last note.
                double pan = v < 2 ? orbitSin * 0.48 : voice.pan;
                left += s * (0.74 - pan * 0.23);
                right += s * (0.74 + pan * 0.23);
            }

            // Радиошум и помехи маяка тихо окрашивают музыку.
            noise = noise * 0.974 + (random.nextFloat() * 2f - 1f) * 0.026;
            // Noise gets louder as cabin light dims.
            double cabin = noise * (0.022 + (1.0 - light) * 0.018);
            // Slow ramp toward 1 while the beacon is active and toward 0 otherwise, so
            // interference fades in over a few seconds rather than clicking.
            interference += ((beaconActive ? 1.0 : 0.0) - interference) * 0.00035;
            cabin += interference * noise * 0.22 * (0.72 + 0.28 * orbitSin);
            left += cabin;
            right += cabin * 0.9;

            double cueSample = cueSample();
            left += cueSample * 0.85;
            right += cueSample;

            // Мягкая ранняя реверберация; индекс оборачивается без аллокаций.
            double delayed = echo[echoIndex];
            // The 0.34 feedback keeps repeats decaying.
            echo[echoIndex] = (float) ((left + right) * 0.25 + delayed * 0.34);
            if (++echoIndex == echo.length) echoIndex = 0;
            left += delayed * 0.27;
            right += delayed * 0.38;

            pcm[i] = pcm(left);
            pcm[i + 1] = pcm(right);
        }
    }

    private void noteRow(Scene scene, boolean night) {
        // Rows run 0 to 15 per bar, and each branch below fires on a fixed row.
        if (row == 0) {
            // Два слегка расстроенных друг относительно друга дрона.
            voices[0].note(27.0, 0.096 + (1.0 - scene.illumination) * 0.023, 0, 0.067, true);
            voices[1].note(27.13, 0.045 + scene.illumination * 0.018, 0, 0.23, true);
        }
        // Fires every 2nd bar by day or every 3rd by night, and then only 75% of the time.
        if (row == 6 && bar % (night ? 3 : 2) == 0 && random.nextFloat() < 0.75f) {
            // Редкие ноты со случайной лёгкой расстройкой.
            voices[2].note(78.0 + random.nextDouble() * 0.41, 0.038, 0.24, 18.0, false);
        }
        if (row == 11 && bar % (night ? 3 : 2) == 1 && scene.planets.length > 0) {
            // Successive planet bars walk through the planets, and index % 2 alternates voices 3 and 4.
            int index = (bar / (night ? 3 : 2)) % scene.planets.length;
            Planet planet = scene.planets[index];
            if (planet != null) {
                // A planet at distance 0 gives 0.030. Occulted, it drops to 0.0072.
                double brightness = 0.014 + 0.016 / (planet.distance + 1.0);
                if (planet.occulted) brightness *= 0.24;
                voices[3 + (index % 2)].note(83.0 + index * 0.12, brightness, planet.pan, 9.0, false);
            }
        }
        // Traffic note only every third bar, with a 50% chance.
        if (row == 14 && bar % 3 == 0 && scene.traffic > 0 && random.nextFloat() < 0.50f) {
            voices[5].note(51.3, night ? 0.016 : 0.027, -0.16, 12.0, false);
        }
        if (++row == 16) {
            row = 0;
            bar++;
        }
    }

    private double cueSample() {
        if (cueFrames <= 0) return 0;
        cueFrames--;
        // Beats start every 0.26 s and each sounds for 0.14 s. The switch limits how many beats
        // each cue has.
        double t = cueFrame++ / (double) RATE;
        int step = (int) (t / 0.26);
        double local = t - step * 0.26;
        if (local > 0.14) return 0;
        double f0;
        switch (cue) {
            case APPROACH -> {
                if (step > 2) return 0;
                // Three rising beeps: 450, 558 and about 692 Hz.
                f0 = 450.0 * Math.pow(1.24, step);
            }
            case BERTH -> {
                if (step > 1) return 0;
                f0 = 660;
            }
            case DEPARTURE -> {
                if (step > 2) return 0;
                // Three falling beeps: 780, 608.4 and about 474.6 Hz.
                f0 = 780.0 * Math.pow(0.78, step);
            }
            case RADIO -> {
                if (step > 0) return 0;
                f0 = 910;
            }
            case ALERT -> {
                if (step > 3) return 0;
                // Four beeps alternating 415 and 523 Hz.
                f0 = step % 2 == 0 ? 415 : 523;
            }
            default -> {
                return 0;
            }
        }
        cuePhase += 2.0 * Math.PI * f0 / RATE;
        // Attack reaches full level after about 5.9 ms, then decays exponentially within the beat.
        double attack = Math.min(1.0, local * 170.0);
        double env = attack * Math.exp(-local * 23.0);
        double tone = Math.sin(cuePhase) + Math.sin(cuePhase * 2.03) * 0.19;
        return tone * env * (cue == Cue.ALERT ? 0.17 : 0.115);
    }

    private static short pcm(double x) {
        // Saturating curve x/(|x|+1) keeps output inside ±32760, so it never wraps. For example,
        // x=1 gives 16380.
        return (short) (32760.0 * x / (Math.abs(x) + 1.0));
    }

    enum Cue { APPROACH, BERTH, DEPARTURE, RADIO, ALERT }

    record Scene(int hour, double orbit, double illumination, Planet[] planets, int traffic) {
        /**
         * Hour 2 falls in the night range of render.
         */
        static final Scene QUIET = new Scene(2, 0, 0.30, new Planet[0], 0);
    }

    record Planet(double pan, double distance, boolean occulted) {}

    private static final class Voice {
        double phase, increment, targetIncrement, amplitude, level, pan, decay;
        boolean drone;

        void note(double pitch, double target, double pan, double decay, boolean drone) {
            // Converts a MIDI-style pitch to radians per frame. Pitch 69 is 440 Hz, and drone
            // pitch 27 is about 38.9 Hz.
            this.targetIncrement = 2.0 * Math.PI * 440.0 * Math.pow(2.0, (pitch - 69.0) / 12.0) / RATE;
            // A drone retuned while already sounding glides there through the smoothing in sample.
            if (!drone || increment == 0.0) increment = targetIncrement;
            amplitude = target;
            this.pan = pan;
            this.decay = decay;
            this.drone = drone;
        }

        double sample(double cabinBrightness) {
            if (amplitude < 0.00001 && level < 0.00001) return 0;
            // Level chases amplitude, slowly for drones and fast for plucked notes.
            level += (amplitude - level) * (drone ? 0.00027 : 0.006);
            // Decay is per second: decay 18 shrinks amplitude by roughly e^-18 each second.
            if (!drone) amplitude *= 1.0 - decay / RATE;
            increment += (targetIncrement - increment) * 0.00023;
            phase += increment;
            if (phase >= Math.PI * 2) phase -= Math.PI * 2;
            // Higher cabin brightness adds more second and third harmonic.
            double cabin = 0.04 + cabinBrightness * 0.24;
            return level * (Math.sin(phase) + Math.sin(phase * 2.0) * cabin
                    + Math.sin(phase * 3.0) * cabinBrightness * 0.045);
        }
    }
}
